/*
 * Holds the three SCPD XML documents that MediaRenderer.handle serves for /<Service>/scpd.xml.
 * They are built once, when the class initializes, from compact text tables. build turns each
 * action spec into an actionList entry, calling appendArgs for its in and out arguments, and turns
 * each variable spec into a serviceStateTable entry. The out-argument names and order declared
 * here match the result maps that MediaRenderer builds and writes back in insertion order.
 */
package renderer;

/** The service descriptions (SCPD) of the renderer's three services. */
final class Scpd {
    /**
     * Only the static strings are used; no instance is ever made.
     */
    private Scpd() {
    }

    /**
     * Builds an SCPD from "Action:in1=Var1,in2=Var2>out1=Var3" lines and "Var:type[:allowed|values]"
     * state variables.
     */
    static String build(String[] actions, String[] variables) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\n");
        sb.append("<specVersion><major>1</major><minor>0</minor></specVersion>\n<actionList>\n");
        for (String a : actions) {
            // The first colon splits the action name from its arguments. For example,
            // "GetVolume:InstanceID=A_ARG_TYPE_InstanceID,Channel=A_ARG_TYPE_Channel>CurrentVolume=Volume"
            // gives name GetVolume, in-arguments InstanceID and Channel, and out-argument
            // CurrentVolume.
            int colon = a.indexOf(':');
            String name = colon < 0 ? a : a.substring(0, colon);
            String rest = colon < 0 ? "" : a.substring(colon + 1);
            // Limit -1 keeps empty parts. "GetProtocolInfo:>Source=..." therefore yields io[0] =
            // "" (no in-arguments) and io[1] holding the outs. A spec with no '>' yields only
            // io[0].
            String[] io = rest.split(">", -1);
            sb.append("<action><name>").append(name).append("</name><argumentList>");
            appendArgs(sb, io[0], "in");
            if (io.length > 1) {
                appendArgs(sb, io[1], "out");
            }
            sb.append("</argumentList></action>\n");
        }
        sb.append("</actionList>\n<serviceStateTable>\n");
        for (String v : variables) {
            // Limit 3 splits off name, data type and the rest. For example,
            // "A_ARG_TYPE_SeekMode:string:REL_TIME|ABS_TIME" gives allowed values REL_TIME and
            // ABS_TIME. Each spec needs at least "name:type", since p[1] is read unchecked.
            String[] p = v.split(":", 3);
            // LastChange is the only variable marked as sending events; all others get
            // sendEvents="no".
            sb.append("<stateVariable sendEvents=\"").append(p[0].equals("LastChange") ? "yes" : "no")
                    .append("\"><name>").append(p[0]).append("</name><dataType>").append(p[1])
                    .append("</dataType>");
            if (p.length > 2) {
                sb.append("<allowedValueList>");
                // The pipe is escaped because split takes a regular expression, in which a bare |
                // means alternation.
                for (String allowed : p[2].split("\\|")) {
                    sb.append("<allowedValue>").append(allowed).append("</allowedValue>");
                }
                sb.append("</allowedValueList>");
            }
            sb.append("</stateVariable>\n");
        }
        sb.append("</serviceStateTable>\n</scpd>\n");
        return sb.toString();
    }

    /**
     * Each comma-separated entry must have the form name=StateVariable, since p[1] is read
     * unchecked. Names are appended without escaping, so the tables must hold plain XML-safe text.
     */
    private static void appendArgs(StringBuilder sb, String list, String direction) {
        if (list.isEmpty()) {
            return;
        }
        for (String arg : list.split(",")) {
            String[] p = arg.split("=");
            sb.append("<argument><name>").append(p[0]).append("</name><direction>").append(direction)
                    .append("</direction><relatedStateVariable>").append(p[1])
                    .append("</relatedStateVariable></argument>");
        }
    }

    /**
     * A constant expression, so it is ready before the three tables below are built during class
     * initialization.
     */
    private static final String ID = "InstanceID=A_ARG_TYPE_InstanceID";

    /**
     * Play declares a Speed argument whose related variable allows only "1". SeekMode allows
     * REL_TIME and ABS_TIME, the same two units that avTransport accepts.
     */
    static final String AV_TRANSPORT = build(new String[] {
            "SetAVTransportURI:" + ID + ",CurrentURI=AVTransportURI,CurrentURIMetaData=AVTransportURIMetaData",
            "GetMediaInfo:" + ID + ">NrTracks=NumberOfTracks,MediaDuration=CurrentMediaDuration,"
                    + "CurrentURI=AVTransportURI,CurrentURIMetaData=AVTransportURIMetaData,"
                    + "NextURI=NextAVTransportURI,NextURIMetaData=NextAVTransportURIMetaData,"
                    + "PlayMedium=PlaybackStorageMedium,RecordMedium=RecordStorageMedium,WriteStatus=RecordMediumWriteStatus",
            "GetTransportInfo:" + ID + ">CurrentTransportState=TransportState,"
                    + "CurrentTransportStatus=TransportStatus,CurrentSpeed=TransportPlaySpeed",
            "GetPositionInfo:" + ID + ">Track=CurrentTrack,TrackDuration=CurrentTrackDuration,"
                    + "TrackMetaData=CurrentTrackMetaData,TrackURI=CurrentTrackURI,RelTime=RelativeTimePosition,"
                    + "AbsTime=AbsoluteTimePosition,RelCount=RelativeCounterPosition,AbsCount=AbsoluteCounterPosition",
            "GetDeviceCapabilities:" + ID + ">PlayMedia=PossiblePlaybackStorageMedia,"
                    + "RecMedia=PossibleRecordStorageMedia,RecQualityModes=PossibleRecordQualityModes",
            "GetTransportSettings:" + ID + ">PlayMode=CurrentPlayMode,RecQualityMode=CurrentRecordQualityMode",
            "Stop:" + ID,
            "Play:" + ID + ",Speed=TransportPlaySpeed",
            "Pause:" + ID,
            "Seek:" + ID + ",Unit=A_ARG_TYPE_SeekMode,Target=A_ARG_TYPE_SeekTarget",
            "GetCurrentTransportActions:" + ID + ">Actions=CurrentTransportActions",
    }, new String[] {
            "TransportState:string:STOPPED|PLAYING|TRANSITIONING|PAUSED_PLAYBACK|NO_MEDIA_PRESENT",
            "TransportStatus:string:OK|ERROR_OCCURRED",
            "PlaybackStorageMedium:string:NONE|NETWORK",
            "RecordStorageMedium:string:NOT_IMPLEMENTED",
            "PossiblePlaybackStorageMedia:string",
            "PossibleRecordStorageMedia:string",
            "CurrentPlayMode:string:NORMAL",
            "TransportPlaySpeed:string:1",
            "RecordMediumWriteStatus:string:NOT_IMPLEMENTED",
            "CurrentRecordQualityMode:string:NOT_IMPLEMENTED",
            "PossibleRecordQualityModes:string",
            "NumberOfTracks:ui4",
            "CurrentTrack:ui4",
            "CurrentTrackDuration:string",
            "CurrentMediaDuration:string",
            "CurrentTrackMetaData:string",
            "CurrentTrackURI:string",
            "AVTransportURI:string",
            "AVTransportURIMetaData:string",
            "NextAVTransportURI:string",
            "NextAVTransportURIMetaData:string",
            "RelativeTimePosition:string",
            "AbsoluteTimePosition:string",
            "RelativeCounterPosition:i4",
            "AbsoluteCounterPosition:i4",
            "CurrentTransportActions:string",
            "LastChange:string",
            "A_ARG_TYPE_SeekMode:string:REL_TIME|ABS_TIME",
            "A_ARG_TYPE_SeekTarget:string",
            "A_ARG_TYPE_InstanceID:ui4",
    });

    /**
     * Channel allows only Master, and PresetName only FactoryDefaults. Volume is declared ui2,
     * while renderingControl itself limits it to 0..100.
     */
    static final String RENDERING_CONTROL = build(new String[] {
            "ListPresets:" + ID + ">CurrentPresetNameList=PresetNameList",
            "SelectPreset:" + ID + ",PresetName=A_ARG_TYPE_PresetName",
            "GetMute:" + ID + ",Channel=A_ARG_TYPE_Channel>CurrentMute=Mute",
            "SetMute:" + ID + ",Channel=A_ARG_TYPE_Channel,DesiredMute=Mute",
            "GetVolume:" + ID + ",Channel=A_ARG_TYPE_Channel>CurrentVolume=Volume",
            "SetVolume:" + ID + ",Channel=A_ARG_TYPE_Channel,DesiredVolume=Volume",
    }, new String[] {
            "PresetNameList:string",
            "Mute:boolean",
            "Volume:ui2",
            "LastChange:string",
            "A_ARG_TYPE_Channel:string:Master",
            "A_ARG_TYPE_InstanceID:ui4",
            "A_ARG_TYPE_PresetName:string:FactoryDefaults",
    });

    /**
     * None of these actions take an InstanceID. GetProtocolInfo and GetCurrentConnectionIDs use
     * the "Name:>outs" form, which gives no in-arguments.
     */
    static final String CONNECTION_MANAGER = build(new String[] {
            "GetProtocolInfo:>Source=SourceProtocolInfo,Sink=SinkProtocolInfo",
            "GetCurrentConnectionIDs:>ConnectionIDs=CurrentConnectionIDs",
            "GetCurrentConnectionInfo:ConnectionID=A_ARG_TYPE_ConnectionID>RcsID=A_ARG_TYPE_RcsID,"
                    + "AVTransportID=A_ARG_TYPE_AVTransportID,ProtocolInfo=A_ARG_TYPE_ProtocolInfo,"
                    + "PeerConnectionManager=A_ARG_TYPE_ConnectionManager,PeerConnectionID=A_ARG_TYPE_ConnectionID,"
                    + "Direction=A_ARG_TYPE_Direction,Status=A_ARG_TYPE_ConnectionStatus",
    }, new String[] {
            "SourceProtocolInfo:string",
            "SinkProtocolInfo:string",
            "CurrentConnectionIDs:string",
            "A_ARG_TYPE_ConnectionStatus:string:OK|ContentFormatMismatch|InsufficientBandwidth|UnreliableChannel|Unknown",
            "A_ARG_TYPE_ConnectionManager:string",
            "A_ARG_TYPE_Direction:string:Input|Output",
            "A_ARG_TYPE_ProtocolInfo:string",
            "A_ARG_TYPE_ConnectionID:i4",
            "A_ARG_TYPE_AVTransportID:i4",
            "A_ARG_TYPE_RcsID:i4",
    });
}
