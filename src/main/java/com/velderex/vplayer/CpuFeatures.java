/*
 * Loads the native cpufeatures library on first use of the class and exposes three native queries:
 * CPU family, a feature bitmask and core count. Compare the family result with the family
 * constants. The ARM and x86 masks reuse the same bit values (1, 2, 4), so a set bit only has
 * meaning once the family is known.
 */
package com.velderex.vplayer;

public class CpuFeatures {
	static {
		// Loading in the static initializer binds the native methods before any call. If the
		// library is missing, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("cpufeatures");
	}
	
	/* Android CPU family, value of type AndroidCpuFamily */
	public static final int ANDROID_CPU_FAMILY_UNKNOWN		= 0;
	public static final int ANDROID_CPU_FAMILY_ARM			= 1;
	public static final int ANDROID_CPU_FAMILY_X86			= 2;
	public static final int ANDROID_CPU_FAMILY_MIPS			= 3;
	/**
	 * MAX is one past the highest family value, so it serves as a bound rather than a family.
	 */
	public static final int ANDROID_CPU_FAMILY_MAX			= 4;
			
	/* For ANDROID_CPU_FAMILY_ARM */
	public static final long ANDROID_CPU_ARM_FEATURE_ARMv7         = 1L;
	public static final long ANDROID_CPU_ARM_FEATURE_VFPv3         = 2L;
	public static final long ANDROID_CPU_ARM_FEATURE_NEON          = 4L;
	public static final long ANDROID_CPU_ARM_FEATURE_LDREX_STREX   = 8L;
	public static final long ANDROID_CPU_ARM_FEATURE_VFPv2         = 16L;
	public static final long ANDROID_CPU_ARM_FEATURE_VFP_D32       = 32L;
	public static final long ANDROID_CPU_ARM_FEATURE_VFP_FP16      = 64L;
	public static final long ANDROID_CPU_ARM_FEATURE_VFP_FMA       = 128L;
	public static final long ANDROID_CPU_ARM_FEATURE_NEON_FMA      = 256L;
	public static final long ANDROID_CPU_ARM_FEATURE_IDIV_ARM      = 512L;
	public static final long ANDROID_CPU_ARM_FEATURE_IDIV_THUMB2   = 1024L;
	public static final long ANDROID_CPU_ARM_FEATURE_iWMMXt        = 2048L;

	/* For ANDROID_CPU_FAMILY_X86 */
	public static final long ANDROID_CPU_X86_FEATURE_SSSE3         = 1L;
	public static final long ANDROID_CPU_X86_FEATURE_POPCNT        = 2L;
	public static final long ANDROID_CPU_X86_FEATURE_MOVBE         = 4L;
	
	public static native int getCpuFamily();
	public static native long getCpuFeatures();
	public static native int getCpuCount();
}
