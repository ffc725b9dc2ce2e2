/*
 * Holds a process-wide vendor choice, set from a string through setVendor, and answers the device
 * and feature questions below from it together with Build fields read when the class loads. Each
 * OEM vendor looks up one Build value (model, board, build ID or manufacturer) in a parallel pair
 * of name and code arrays, which yields either a numeric code or a match flag. The support
 * predicates nest in tiers: limited implies extended, and extended implies supported. Store
 * vendors pass all three tiers. The feature gates at the end combine these tiers and vendor
 * groupings, so changing one tier changes every gate built on it.
 */
package app.core;

import android.os.Build;

public abstract class DeviceProfile {
   //@formatter:off
   static public enum Vendor {
      /**
       * The first three values are store builds and isOemDevice treats every other value as an
       * OEM; setVendor can select only the fourteen OEM values, never these three.
       */
      GooglePlayStore,
      AmazonAppStore,
      DroidActivator,      
      OEM_NovoTech,
      OEM_SUNIL,
      OEM_COODIS,
      OEM_TDX,
      OEM_BEAM,
      OEM_KTS,
      OEM_AVER,
      OEM_PROWISE,
      OEM_VIVITEK,
      OEM_CINEMOOD,
      OEM_ACTIONTEC,
      OEM_ALPINE,
      OEM_SCREENEO,
      OEM_SBERBANK
   }
   
   /**
    * Starts as GooglePlayStore, so every query answers as a store build until setVendor picks an
    * OEM; nothing here ever assigns AmazonAppStore or DroidActivator.
    */
   static private Vendor currentVendor = Vendor.GooglePlayStore;
   
   /**
    * Parallel arrays: the code at index i belongs to the model at index i, so both must keep the
    * same length and order. Lookups compare Build.MODEL ignoring case and take the first hit, for
    * example "Z1H" at index 6 gives 116.
    */
   static private final String  vivitekModels[]       = new String []  { "Qube", "Q3 Plus", "Q10", "Q15", "Q38", "Q39", "Z1H", "Z3", "Z5", "H1192", "HK2200", "HK3200", "HK4200", "HK5200", "MT", "L2", "M7", "D8X", "Q9", "Mini", "Q25", "Q9", "Q39", "Q10", "Z3", "Z5", "T1" };
   static private final int     vivitekCodes[]        = new int []     {  110 ,     111    ,  112  ,  113  ,  114  ,  115  ,  116  ,  117  ,  118  ,  119  ,  120    ,  121    ,  122    ,  123    ,  124  ,  125 ,  126 , 127 , 128 ,  129  ,  130  ,  131 ,  132 ,  133  ,  134  ,  135  ,  136   };
   
   /**
    * Read once at class load. Static fields initialize in textual order and Java rejects a forward
    * reference in an initializer, so the alias fields that copy this one must stay below it.
    */
   static final private String deviceModel                = Build.MODEL;

   static private final String  cinemoodModels[]      = new String []  { "CINEMOOD"      };
   static private final int     cinemoodCodes[]       = new int []     { 140             };
   /**
    * cinemoodModel, actiontecModel, alpineModel, screeneoModel, sberbankModel, ktsModel,
    * sunilModel and tdxModel form a copy chain that ends at deviceModel, so each of them holds
    * Build.MODEL.
    */
   static private final String  cinemoodModel          = deviceModel;
   
   /**
    * "Realtek Kylin 32-bit OTT" also appears in alpineModels, so the same model yields 150 under
    * OEM_ACTIONTEC and 170 under OEM_ALPINE; the code depends on the selected vendor as well as
    * the device.
    */
   static private final String  actiontecModels[]     = new String []  { "Realtek Kylin 32-bit OTT", "RealtekStark" };
   static private final int     actiontecCodes[]      = new int []     { 150, 151   };
   static private final String  actiontecModel         = cinemoodModel;

   
   static private final String  alpineModels[]        = new String []  { "Realtek Kylin 32-bit OTT"                  };
   static private final int     alpineCodes[]         = new int []     { 170           };
   static private final String  alpineModel            = actiontecModel;
   
   
   /**
    * Exact matches take these codes. screeneoCode adds prefix fallbacks that return 208 for other
    * "NPX" models and 209 for other "PPX" models.
    */
   static private final String  screeneoModels[]      = new String []  { "Screeneo S6", "rk3328", "HDP3550", "PH300", "PPX620", "Screeneo S4", "NPX542", "NPX544", "SCN350CN", "SCN450CN", "SCN550CN", "SCN355"      };
   static private final int     screeneoCodes[]       = new int []     {  200 ,     201    ,  202  ,  203  ,  204  ,  205  ,  206  ,  207  ,  209    ,  210     ,  211     ,  212         };
   static private final String  screeneoModel          = alpineModel;
      
      
   static private final String  sberbankModel         = screeneoModel;

   
   /**
    * These entries are compared with Build.MANUFACTURER, not with the model.
    */
   static private final String  prowiseModels[]       = new String []  { "prowise"       };
   static private final int     prowiseCodes[]        = new int []     { 101             };
   
   static final private String deviceManufacturer       = Build.MANUFACTURER;
   
   /**
    * Compared with Build.MANUFACTURER through averManufacturer; a match gives 90.
    */
   static private final String  averManufacturers[]   = new String []  { "AVer Information Inc" };
   static private final int     averCodes[]           = new int []     { 90                  };
   static private final String  averManufacturer       = deviceManufacturer;

   
   /**
    * Compared with Build.MODEL, since ktsModel is part of the alias chain; six entries map to 80
    * through 85.
    */
   static private final String  ktsModels[]           = new String []  { "Quad-Core Enjoy TV Box", "Quad-Core SiTV", "IPN51_3798_TOA", "TMS-KR01P", "Dynalink TV Box", "HAKO Pro"         };
   static private final int     ktsCodes[]            = new int []     { 80                      ,  81              ,  82              ,  83          ,  84               ,  85                 };   
   static private final String  ktsModel               = sberbankModel;

   
   /**
    * Compared with Build.BOARD ignoring case; thirteen entries map to 60 through 72.
    */
   static private final String  novoBoards[]           = new String []  { "NovoConnectPro",  "NovoEnterprise",  "NovoCast",  "NovoUL"   , "NovoTouch" , "NovoConnect-NV1000" , "NT1K"   ,  "NT2K"  , "NT2C"    ,  "NE4000" , "NP2100", "NP2200", "NC1100" };
   static private final int     novoCodes[]            = new int []     { 60               ,  61                ,  62          ,  63          , 64              ,  65                      ,  66       ,  67         ,  68          ,  69         ,  70        ,  71       , 72         }; 
   static private final String  deviceBoard            = Build.BOARD;
   
   /**
    * These strings are compared with Build.MODEL through sunilModel, not with the board. "XS" at
    * index 2 gives 25, and isSupportedDevice accepts only that code for this vendor.
    */
   static private final String  sunilBoards[]         = new String []  { "A23",            "MBX reference board (stvmx)",       "XS",  "m201"       };
   static private final int     sunilCodes[]          = new int []     { 23              ,   24                             , 25     ,  26
   
   };   
   static private final String  sunilModel             = ktsModel;
   
   /**
    * Compared with Build.ID, not with the board.
    */
   static private final String  coodisBoards[]         = new String []  { "CB100",            "CB101",           "CB-200", "CB-300"              };
   static private final int     coodisCodes[]          = new int []     { 30     ,            31   ,              32       , 33     }; ;
   
   private static final String deviceBuildId           = Build.ID;
   
   /**
    * "m201" gives 50 here but 26 through sunilCode, so its code depends on whether OEM_TDX or
    * OEM_SUNIL is selected.
    */
   static private final String  tdxModels[]            = new String []  { "m201"        };
   static private final int     tdxCodes[]             = new int []     { 50            };
   static private final String  tdxModel               = sunilModel;
   
   /**
    * Compared with Build.ID through beamBuildId; a match gives 40 or 41.
    */
   static private final String  beamBuildIds[]        = new String []  { "JDQ39", "KRT16S" };
   static private final int     beamCodes[]           = new int []     { 40,      41        };
   static private final String  beamBuildId            = deviceBuildId;

   /**
    * Dispatches on currentVendor to that vendor's lookup. A result of 0 means either a store
    * vendor or a device whose value is in no table, so the code alone does not tell those cases
    * apart. OEM_SBERBANK always gives 250.
    */
   public static int getVendorCode()   
   {
      switch (currentVendor) {
      case OEM_SUNIL:
         return sunilCode();         
      case OEM_NovoTech:
         return getNovoCode();
      case OEM_KTS:
         return getKtsCode();
      case OEM_VIVITEK:
         return vivitekCode();
      case OEM_PROWISE:
         return getProwiseCode();
      case OEM_CINEMOOD:
         return getCinemoodCode();
      case OEM_COODIS:
         return getCoodisCode();
      case OEM_AVER:
         return getAverCode();
      case OEM_BEAM:
         return getBeamCode();
      case OEM_TDX:
         return tdxCode();
      case OEM_ACTIONTEC:
         return getActiontecCode();
      case OEM_ALPINE:
         return getAlpineCode();
      case OEM_SCREENEO:
         return screeneoCode();
      case OEM_SBERBANK:
         return sberbankCode();
      }
      
      // Reached only for the three store values, because every OEM value has a case above.
      return 0;
   }


   /**
    * Matches the exact, case-sensitive names of the OEM enum values; any other string leaves
    * currentVendor as it was.
    */
   static public void setVendor(String vendor)
   {
      // A null argument makes the string switch throw NullPointerException, which the catch
      // swallows, so null also leaves the vendor unchanged.
      try{

         switch (vendor) {
            case "OEM_ACTIONTEC":
               currentVendor = Vendor.OEM_ACTIONTEC;
               break;
         case "OEM_ALPINE":
            currentVendor = Vendor.OEM_ALPINE;      
            break;      
         case "OEM_SCREENEO":
            currentVendor = Vendor.OEM_SCREENEO;
            break;
         case "OEM_KTS":
            currentVendor = Vendor.OEM_KTS;            
            break;            
         case "OEM_NovoTech":
            currentVendor = Vendor.OEM_NovoTech;         
            break;         
         case "OEM_SUNIL":
            currentVendor = Vendor.OEM_SUNIL;         
            break;
         case "OEM_COODIS":
            currentVendor = Vendor.OEM_COODIS;         
            break;
         case "OEM_TDX":
           currentVendor = Vendor.OEM_TDX;         
          break;
         case "OEM_BEAM":
              currentVendor = Vendor.OEM_BEAM;         
             break;
         case "OEM_AVER":
             currentVendor = Vendor.OEM_AVER;         
            break;
         case "OEM_PROWISE":
             currentVendor = Vendor.OEM_PROWISE;         
            break;

         case "OEM_VIVITEK":
               currentVendor = Vendor.OEM_VIVITEK;         
               break;               
         case "OEM_CINEMOOD":
              currentVendor = Vendor.OEM_CINEMOOD;         
             // Returning here has the same effect as break, because nothing follows the switch.
             return;               
         case "OEM_SBERBANK":
             currentVendor = Vendor.OEM_SBERBANK;         
            return;               
         
         }
         
      }
      catch (Throwable e)
      {
         
      }
    
   }


    public static boolean isActiontec()
   {
      return currentVendor == Vendor.OEM_ACTIONTEC;
   }

    public static boolean isAlpine()
   {
      return currentVendor == Vendor.OEM_ALPINE;
   }

    public static boolean isAmazonAppStore()
   {
      return currentVendor == Vendor.AmazonAppStore;
   }

    public static boolean isCinemood()
   {
      return currentVendor == Vendor.OEM_CINEMOOD;
   }

    public static boolean isCoodis()
   {
      return currentVendor == Vendor.OEM_COODIS;
   }
   
    public static boolean isDroidActivator()
   {
      return currentVendor == Vendor.DroidActivator;
   }

    public static boolean isGooglePlayStore()
   {
      return currentVendor == Vendor.GooglePlayStore;
   }

    public static boolean isKts()
   {
      return currentVendor == Vendor.OEM_KTS;
   }

    public static boolean isNovoTech()
   {
      return currentVendor == Vendor.OEM_NovoTech;
   }

    public static boolean isOemDevice()
   {
      // True for each of the fourteen OEM values; only the three store values make it false.
      return (currentVendor!= Vendor.GooglePlayStore) && (currentVendor != Vendor.AmazonAppStore) && (currentVendor!= Vendor.DroidActivator);
   }

    public static boolean isProwise()
   {
      return currentVendor == Vendor.OEM_PROWISE;
   }

   public static boolean isSberbank()
   {
      return currentVendor == Vendor.OEM_SBERBANK;
   }

   public static boolean isScreeneo()
   {
      return currentVendor == Vendor.OEM_SCREENEO;
   }

    public static boolean isSunil()
   {
      return currentVendor == Vendor.OEM_SUNIL;
   }

   /**
    * Constant true, so every gate that delegates here is on for every vendor and device.
    */
   public static boolean isEnabled() {
      return true;
   }

   public static boolean isDisabled() {
      return false;
   }
   
   public static boolean isStoreBuild() {      
      // True exactly for GooglePlayStore, AmazonAppStore and DroidActivator.
      return !isOemDevice();
   }

   public static boolean isNeverEnabled()
   {
      return false;
   }
   
   
   /**
    * Broadest tier. Store builds always pass. For OEMs the result depends only on the selected
    * vendor, except for OEM_SUNIL, which is also checked against the device model.
    */
   public static boolean isSupportedDevice() {
      if (!isOemDevice()) return true;
      
      // Example: model "xs" matches "XS" ignoring case and gives 25, so it passes; "m201" gives 26
      // and an unlisted model gives 0, and both fail.
      if (isSunil())
         return sunilCode() == 25;      
      
      if (isNovoTech())
         return true;
      
      if (isKts())
         return true;
      
      if (isVivitek())
         return true;    
      
      if (isProwise())
         return true;
      
      if (isCinemood())
         return true;
      
      if (isAlpine())
         return true;
      
      if (isScreeneo())
         return true;
      
      if (isSberbank())
         return true;
      
      // Reached for OEM_COODIS, OEM_TDX, OEM_BEAM, OEM_AVER and OEM_ACTIONTEC, which are
      // unsupported whatever the device is.
      return false;
      
   }

   
   public static boolean isExtendedSupported() {
      // Checking the supported tier first makes extended support a subset of supported.
      if (!isSupportedDevice()) return false;      
      if (!isOemDevice()) return true;  
      
      if (isVivitek())
      {
         // Example: model "Z1H" maps to 116 and is excluded; any other listed model passes, and so
         // does an unlisted model, which gives 0.
         return getVendorCode() !=  116;
      }
      
      if (isAlpine())
         return true;
      
      if (isScreeneo())
         return true;
      
      if (isActiontec())
         return true;         
      
      if (isSberbank())
         return true;
     
      // Reached by supported OEMs not listed above, namely OEM_NovoTech, OEM_KTS, OEM_PROWISE,
      // OEM_CINEMOOD and the "XS" case of OEM_SUNIL.
      return false;
      
      
   }

   public static boolean isLimitedSupported() {
      // Narrowest tier. It requires extended support, and among OEMs only OEM_ALPINE and
      // OEM_SBERBANK pass.
      if (!isExtendedSupported()) return false;
      if (!isOemDevice()) return true;  
      
      if (isAlpine())
         return true;
      
      if (isSberbank())
         return true;
      
      
      return false;
      
   }
   
   
   public static boolean hasVendorFeature()
   {
      // Answers whether the device's Build value fits the selected vendor, unlike getVendorCode,
      // which maps it to a number. Some matchers accept more than their tables: board prefix,
      // model prefix, substring, or any device at all. Store vendors fall through to false.
      switch (currentVendor) {
      case OEM_KTS:
         return matchesKtsModel();
      case OEM_NovoTech:
         return matchesNovoBoard();
      case OEM_ACTIONTEC:
         return matchesActiontecModel();
      case OEM_ALPINE:
         return matchesAlpineModel();
      case OEM_SCREENEO:
         return matchesScreeneoModel();
      case OEM_SBERBANK:
         return matchesSberbankModel();
      case OEM_VIVITEK:
         return matchesVivitekModel();
      case OEM_SUNIL:
         return matchesSunilBoard();
      case OEM_COODIS:
         return matchesCoodisBuildId();
      case OEM_TDX:
         return matchesTdxModel();
      case OEM_BEAM:
         return matchesBeamBuildId();
      case OEM_AVER:
         return matchesAverManufacturer();
      case OEM_PROWISE:
         return matchesProwiseManufacturer();
      case OEM_CINEMOOD:
         return matchesCinemoodModel();
      }
 
      return false;
   }
   
 
  
   static private int getNovoCode() {
      // Linear scan of the parallel arrays comparing Build.BOARD ignoring case; the first hit's
      // code is returned, so "novocast" gives 62.
      for (int i = 0; i < novoBoards.length; i++) 
      {        
         if (deviceBoard.equalsIgnoreCase(novoBoards[i])) 
         {
            return novoCodes[i];
         }         
      }
      
      return 0;      
   }


   private static boolean matchesNovoBoard() {
      for (int i = 0; i < novoBoards.length; i++) 
      {        
         if (deviceBoard.equalsIgnoreCase(novoBoards[i])) 
         {
            return true;
         }         
      }    
      
      // Also accepts any board that starts with "Novo", and this check is case-sensitive. A board
      // such as "NovoX" therefore matches here while getNovoCode still returns 0 for it.
      if (deviceBoard.startsWith("Novo"))
         return true;
      
      return false;      
   }

   private static int sunilCode() {
      for (int i = 0; i < sunilBoards.length; i++) 
      {        
         // Compares the model against sunilBoards, so "xs" matches "XS" and yields 25.
         if (sunilModel.equalsIgnoreCase(sunilBoards[i])) 
         {
            return sunilCodes[i];
         }         
      }
      
      return 0;

   }

   private static boolean matchesSunilBoard() {
      for (int i = 0; i < sunilBoards.length; i++) 
      {        
         if (sunilModel.equalsIgnoreCase(sunilBoards[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }
   
   private static int getKtsCode() {
      for (int i = 0; i < ktsModels.length; i++) 
      {        
         // ktsModel is Build.MODEL, so a model of "hako pro" matches "HAKO Pro" and gives 85.
         if (ktsModel.equalsIgnoreCase(ktsModels[i])) 
         {
            return ktsCodes[i];
         }         
      }
      
      return 0;

   }
   

   private static boolean matchesKtsModel() {
      for (int i = 0; i < ktsModels.length; i++) 
      {        
         if (ktsModel.equalsIgnoreCase(ktsModels[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }
   
   private static int getCoodisCode() {
      for (int i = 0; i < coodisBoards.length; i++) 
      {        
         // Compares Build.ID against coodisBoards; "cb-200" gives 32.
         if (deviceBuildId.equalsIgnoreCase(coodisBoards[i])) 
         {
            return coodisCodes[i];
         }         
      }
      
      return 0;

   }

  
   
   private static boolean matchesCoodisBuildId() {
      for (int i = 0; i < coodisBoards.length; i++) 
      {        
         if (deviceBuildId.equalsIgnoreCase(coodisBoards[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }   
   
   
   private static boolean matchesBeamBuildId() {
      for (int i = 0; i < beamBuildIds.length; i++) 
      {        
         // Compares Build.ID ignoring case; this and getBeamCode must keep scanning the same array
         // so that a match and its code stay in step.
         if (beamBuildId.equalsIgnoreCase(beamBuildIds[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }
   
   private static int getBeamCode() {
      for (int i = 0; i < beamBuildIds.length; i++) 
      {        
         if (beamBuildId.equalsIgnoreCase(beamBuildIds[i])) 
         {
            return beamCodes[i];
         }         
      }
      
      return 0;

   }
   
   private static int tdxCode() {
      for (int i = 0; i < tdxModels.length; i++) 
      {        
         if (tdxModel.equalsIgnoreCase(tdxModels[i])) 
         {
            return tdxCodes[i];
         }         
      }
      
      return 0;

   }

   private static boolean matchesTdxModel() {
      for (int i = 0; i < tdxModels.length; i++) 
      {        
         if (tdxModel.equalsIgnoreCase(tdxModels[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }   
   
   private static boolean matchesVivitekModel() {
      for (int i = 0; i < vivitekModels.length; i++) 
      {        
         if (deviceModel.equalsIgnoreCase(vivitekModels[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }   
   
   private static int vivitekCode() {
      for (int i = 0; i < vivitekModels.length; i++) 
      {        
         // The first matching index wins, and an unlisted model gives 0, which isExtendedSupported
         // still treats as supported.
         if (deviceModel.equalsIgnoreCase(vivitekModels[i])) 
         {
            return vivitekCodes[i];
         }         
      }
      
      return 0;
   }

   
   
   private static boolean matchesCinemoodModel() {
      for (int i = 0; i < cinemoodModels.length; i++) 
      {        
         if (cinemoodModel.equalsIgnoreCase(cinemoodModels[i])) 
         {
            return true;
         }         
      }
      
      // Fallback after the exact scan. contains is case-sensitive, so a model such as "CINEMOOD
      // 4K" matches here but "cinemood 4k" does not, even though the exact scan ignores case.
      if (cinemoodModel.contains(cinemoodModels[0]))
      {
         return true;
      }
      
      return false;

   }
   
   
   private static int getCinemoodCode()
   {
      for (int i = 0; i < cinemoodModels.length; i++) 
      {        
         if (cinemoodModel.equalsIgnoreCase(cinemoodModels[i])) 
         {
            return cinemoodCodes[i];
         }         
      }
      
      // The same substring fallback gives the first code, 140, so a match here and a nonzero code
      // here always agree.
      if (cinemoodModel.contains(cinemoodModels[0]))
         return cinemoodCodes[0];
      
      return 0;
   }   

   private static boolean matchesActiontecModel() {
      for (int i = 0; i < actiontecModels.length; i++) 
      {        
         if (actiontecModel.equalsIgnoreCase(actiontecModels[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }


   private static boolean matchesProwiseManufacturer() {
      for (int i = 0; i < prowiseModels.length; i++) 
      {        
         // Compares Build.MANUFACTURER against prowiseModels; "Prowise" matches ignoring case.
         if (deviceManufacturer.equalsIgnoreCase(prowiseModels[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }

   private static int getProwiseCode() {
      for (int i = 0; i < prowiseModels.length; i++) 
      {        
         if (deviceManufacturer.equalsIgnoreCase(prowiseModels[i])) 
         {
            return prowiseCodes[i];
         }         
      }
      
      return 0;
   }
   
   private static boolean matchesAverManufacturer() {
      for (int i = 0; i < averManufacturers.length; i++) 
      {        
         // averManufacturer is Build.MANUFACTURER, so only that exact manufacturer string,
         // ignoring case, matches.
         if (averManufacturer.equalsIgnoreCase(averManufacturers[i])) 
         {
            return true;
         }         
      }
      
      return false;

   }
   

   
   private static int getAverCode() {
      for (int i = 0; i < averManufacturers.length; i++) 
      {        
         if (averManufacturer.equalsIgnoreCase(averManufacturers[i])) 
         {
            return averCodes[i];
         }         
      }
      
      return 0;

   }
   
   private static int getActiontecCode() {
      for (int i = 0; i < actiontecModels.length; i++) 
      {        
         if (actiontecModel.equalsIgnoreCase(actiontecModels[i])) 
         {
            return actiontecCodes[i];
         }         
      }
      
      return 0;

   }
  
   private static int getAlpineCode() {
      for (int i = 0; i < alpineModels.length; i++) 
      {        
         // Same model string as the first entry in actiontecModels, but this lookup answers 170.
         if (alpineModel.equalsIgnoreCase(alpineModels[i])) 
         {
            return alpineCodes[i];
         }         
      }
      
      return 0;

   }   

   // Any device is accepted for this vendor, matching or not.
   private static boolean matchesAlpineModel() {
      for (int i = 0; i < alpineModels.length; i++) 
      {        
         if (alpineModel.equalsIgnoreCase(alpineModels[i])) 
         {
            return true;
         }         
      }
      
      return true;

   }   
   
   private static int screeneoCode() {
      // Stays 0 and is returned only when neither the exact scan nor a prefix matches.
      int result = 0;
      for (int i = 0; i < screeneoModels.length; i++) 
      {        
         if (screeneoModel.equalsIgnoreCase(screeneoModels[i])) 
         {
            return screeneoCodes[i];
         }         
      }
      
      // Prefixes are checked only after the exact scan, so "NPX542" gets 206 from the table while
      // an unlisted "NPX999" gets 208. startsWith is case-sensitive here, unlike the scan.
      if (screeneoModel.startsWith("NPX"))
         return 208;
      
   
      if (screeneoModel.startsWith("PPX"))
         return 209;
      
      return result;

   }


   private static boolean matchesScreeneoModel() {
      for (int i = 0; i < screeneoModels.length; i++) 
      {        
         if (screeneoModel.equalsIgnoreCase(screeneoModels[i])) 
         {
            return true;
         }         
      }
      
      // Mirrors screeneoCode's checks, and every code it can return is nonzero, so this is true
      // exactly when screeneoCode is nonzero; keep the two in step.
      if (screeneoModel.startsWith("NPX"))
         return true;

      
      if (screeneoModel.startsWith("PPX"))
         return true;
      
      return false;
      

   }
   
   private static boolean matchesSberbankModel() {
      // Any device matches for this vendor, and sberbankCode answers 250 whatever the model is.
      return true;

   }   
   
   private static int sberbankCode() {
      return 250;

   }

   
   public static String getModelName() {
      
      // Returns the Build value that the selected vendor's lookups compare against: the board for
      // OEM_NovoTech, the build ID for OEM_COODIS and OEM_BEAM, the manufacturer for OEM_AVER and
      // OEM_PROWISE, and the model otherwise.
      switch (currentVendor) {
      case OEM_KTS:
         return ktsModel;
      case OEM_NovoTech:
         return deviceBoard;
      case OEM_VIVITEK:
         return deviceModel;
      case OEM_ACTIONTEC:
         return actiontecModel;
      case OEM_ALPINE:
         return alpineModel;
      case OEM_SCREENEO:
            return screeneoModel;
      case OEM_SBERBANK:
         return sberbankModel;
      case OEM_COODIS:
         return deviceBuildId;
      case OEM_TDX:
       return tdxModel;
      case OEM_CINEMOOD:
         return cinemoodModel;         
      case OEM_SUNIL:
         return sunilModel;
      case OEM_AVER:
         return averManufacturer;
      case OEM_BEAM:
         return beamBuildId;
      case OEM_PROWISE:         
         return deviceManufacturer;
      }
      
      
      // Store vendors land here and get Build.MODEL, the same value deviceModel holds.
      return Build.MODEL;

   }


   public static boolean isNotAnyVendor()
   {
      // False for nine OEM values. It stays true for store builds and for OEM_TDX, OEM_BEAM,
      // OEM_AVER, OEM_ACTIONTEC and OEM_SBERBANK.
      return !isNovoTech() && !isSunil() && !isKts() && !isVivitek() && !isCinemood() && !isProwise() && !isCoodis() && !isAlpine() && ! isScreeneo();
   }    
   
   public static boolean isNotAnyOem()
   {
      // Same expression as isNotAnyVendor, so isDmpSupported and isSmbClientSupported always
      // agree.
      return !isNovoTech() && !isSunil() && !isKts() && !isVivitek() && !isCinemood() && !isProwise() && !isCoodis() && !isAlpine() && ! isScreeneo();
   }   
   
   public static boolean isStoreOrCinemood() {
      // True for every store vendor, for OEM_SBERBANK and for OEM_CINEMOOD.
      if (!isOemDevice())
      {
         return true;
         
      }
      
      if (isSberbank())
      {
         return true;
         
      }
      
      return isCinemood();
   }

   
   public static boolean isNotLegacyOem() {
      // False for six OEM values: OEM_NovoTech, OEM_KTS, OEM_VIVITEK, OEM_CINEMOOD, OEM_PROWISE
      // and OEM_ALPINE.
      return !isNovoTech() && !isKts() && !isVivitek() && !isCinemood() && !isProwise() && !isAlpine();
   }   
   
   public static boolean isGooglePlay() {     
      return isGooglePlayStore();
   } 

   public static boolean isVivitek()
   {
      return currentVendor == Vendor.OEM_VIVITEK;
   }

   
   public static String getUpdateUrl()
   {
      // Each OEM value and DroidActivator get an update-info location; GooglePlayStore and
      // AmazonAppStore fall through to null, so callers must check for null first.
      switch (currentVendor) {
      case OEM_NovoTech:
         return "https://www.updates.example/download/receiver/novo/updateinfo.xml";
      case OEM_ACTIONTEC:
         return "https://www.updates.example/download/receiver/actiontec/updateinfo.xml";   
      case OEM_ALPINE:
         return "https://www.updates.example/download/receiver/alpine/updateinfo.xml"; 
      case OEM_SCREENEO:
            return "https://www.updates.example/download/receiver/screeneo/updateinfo.xml"; 
      case OEM_SBERBANK:
         return "https://www.updates.example/download/receiver/sberbank/updateinfo.xml";          
      case OEM_SUNIL:
         return "https://www.updates.example/download/receiver/sunil/updateinfo.xml";
      case OEM_KTS:
         return "https://www.updates.example/download/receiver/kts/updateinfo.xml";
      case OEM_COODIS:
         return "https://www.updates.example/download/receiver/coodis/updateinfo.xml";
      case OEM_TDX:
         return "https://www.updates.example/download/receiver/tdx/updateinfo.xml";         
      case OEM_BEAM:
         return "https://www.updates.example/download/receiver/beam/updateinfo.xml"; 
      case OEM_AVER:
         return "https://www.updates.example/download/receiver/aver/updateinfo.xml";
      case OEM_VIVITEK:
         return "https://www.updates.example/download/receiver/vivitek/updateinfo.xml";
      case OEM_CINEMOOD:
         return "https://www.updates.example/download/receiver/cinemood/updateinfo.xml";         
      case OEM_PROWISE:
         return "https://www.updates.example/download/receiver/prowise/updateinfo.xml";
      case DroidActivator:
         return "https://www.updates.example/download/receiver/updateinfo.xml";
      }
      
      return null;
   }


   // ---- feature gates, derived from the vendor predicates above ----

   /** Licensed without a store check: a supported OEM device (the OEM licenses its builds). */
   public static boolean isFreeBuild() {
      // Example: OEM_COODIS is an OEM but unsupported, so it is not free; OEM_SUNIL is free only
      // on the "XS" model; store builds fail the first term.
      return isOemDevice() && isSupportedDevice();
   }

   public static boolean isAirPlaySupported() {
      return isEnabled();
   }

   public static boolean isAirTunesSupported() {
      return isEnabled();
   }

   public static boolean isDlnaRendererSupported() {
      return isEnabled();
   }

   public static boolean isChromecastSupported() {
      // Follows the extended tier, so it is on for store builds and for OEM_VIVITEK except "Z1H",
      // OEM_ALPINE, OEM_SCREENEO and OEM_SBERBANK.
      return isExtendedSupported();
   }

   public static boolean isDialSupported() {
      // Off exactly for the six vendors that isNotLegacyOem excludes; supportsBluetooth shares
      // this gate.
      return isNotLegacyOem();
   }

   public static boolean isDmpSupported() {
      return isNotAnyOem();
   }

   public static boolean isSmbClientSupported() {
      return isNotAnyVendor();
   }

   public static boolean isMiracastSupported() {
      // Follows the limited tier, so among OEMs it is on only for OEM_ALPINE and OEM_SBERBANK.
      return isLimitedSupported();
   }

   /** Local media browsing (with the SMB screen) needs the storage/media permissions. */
   public static boolean needsStoragePermission() {
      return isSmbClientSupported();
   }

   public static boolean supportsBluetooth() {
      return isNotLegacyOem();
   }

   /** Legacy OEM boxes handle the remote keys themselves; web views must not take them. */
   public static boolean consumesKeyEvents() {
      return !isNotLegacyOem();
   }

   public static boolean stopsCastOnMirror() {
      // Store builds pass the limited tier but fail the isOemDevice term, so only OEM_ALPINE and
      // OEM_SBERBANK return true.
      return isOemDevice() && isLimitedSupported();
   }

   public static boolean hasMirrorDisplayControl() {
      // True for OEM_VIVITEK except model "Z1H", and for OEM_ALPINE, OEM_SCREENEO and
      // OEM_SBERBANK; store builds are removed by the isOemDevice term.
      return isOemDevice() && isExtendedSupported();
   }

   /** OEM firmware is told about unsupported DRM content by broadcast instead of a dialog. */
   public static boolean usesDrmBroadcast() {
      return isOemDevice();
   }

   public static boolean hidesPlayerControls() {
      // isStoreOrCinemood is true for every store vendor, but the isOemDevice term removes them,
      // leaving only OEM_SBERBANK and OEM_CINEMOOD.
      return isOemDevice() && isStoreOrCinemood();
   }
}
//@formatter:on
