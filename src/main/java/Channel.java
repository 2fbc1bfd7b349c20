/*
 * Holds one channel's tuning settings (network types, frequency, modulation, LNB, dish position,
 * DiSEqC) and its stream selection (program id, PIDs, selection mode, capture and preview types).
 * The XML constructor reads a channel element, and getXML writes one back, calling
 * getDemodulatorXML first; integer fields use -1 (PIDs, program id, number) or -2 (tuning values)
 * as the unset marker, and these are skipped or kept on output so they survive a round trip.
 * replaceKeywords turns a command pattern with $ keywords into concrete text, filling unset
 * satellite values from default channels obtained from the DataStore singleton. A channel can also
 * stand for several: named children in m_childs, or several network types, each of which
 * getSubChannels turns into a copy.
 */
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Channel {

    // Packet types
    public static final int TYPE_INVALID = -1;
    /**
     * Codes for stream kinds, with TYPE_INVALID above matching the -1 used as the unset type in
     * the fields below. getPacketType, getVideoTypeStr and getAudioTypeStr map them to labels, and
     * getVideoPmtType and getAudioPmtType map the video and audio ones to default PMT stream
     * types.
     */
    public static final int TYPE_VIDEO_MPG = 0;
    public static final int TYPE_AUDIO_MPG = 1;
    public static final int TYPE_AUDIO_AC3 = 2;
    public static final int TYPE_TELETEXT = 3;
    public static final int TYPE_PCR = 4;
    public static final int TYPE_PMT = 5;
    public static final int TYPE_PRIVATE = 6;
    public static final int TYPE_SUBTITLE = 7;
    public static final int TYPE_UNKNOWN = 8;
    public static final int TYPE_VIDEO_H264 = 9;
    public static final int TYPE_AUDIO_AAC = 10;
    public static final int TYPE_VIDEO_AVS = 11;
    public static final int TYPE_VIDEO_H265 = 12;
    public static final int TYPE_AUDIO_LATM = 13;

    // PID selection
    public static final int SELECT_PROGRAMID = 0;
    /**
     * With SELECT_PROGRAMID above, these are the only m_selection values isDataValid accepts. In
     * replaceKeywords, program id mode builds a progid(...) filter, full TS leaves the filter
     * empty, and custom PID mode builds a pid(...) list.
     */
    public static final int SELECT_FULLTS = 1;
    public static final int SELECT_CUSTOMPID = 2;

    // Access
    public static final int ACCESS_FTA = 0;
    /**
     * getAccessString labels FTA and CA; ACCESS_UNKNOWN and any other value come out as Unknown.
     */
    public static final int ACCESS_CA = 1;
    public static final int ACCESS_UNKNOWN = 2;

    // Network type
    public static final String NETWORK_TYPE_ATSC = "ATSC";
    /**
     * isSimilarNetworkType matches by prefix, so a stored type that starts with one of these
     * strings counts as that type: "DVB-S2" passes isDvbS and getPrimaryNetworkType maps it to
     * DVB-S.
     */
    public static final String NETWORK_TYPE_DVBC = "DVB-C";
    public static final String NETWORK_TYPE_DVBS = "DVB-S";
    public static final String NETWORK_TYPE_DVBT = "DVB-T";
    public static final String NETWORK_TYPE_QAM = "QAM";

    // Band
    public static final String BAND_S = "S-band";
    /**
     * The two getDvbSBand methods return one of these four labels, chosen by frequency range.
     */
    public static final String BAND_C = "C-band";
    public static final String BAND_KU = "Ku-band";
    public static final String BAND_KA = "Ka-band";

    // Wait DiseqC
    public static final int WAIT_DISEQC = 60000;

    // Parameters
    private String m_name = "";
    /**
     * -1 means no number; getXML writes the number attribute only when it is above -1, so an
     * absent attribute reads back as -1.
     */
    private int m_number = -1;
    /**
     * -2 is the unset marker for tuning values; getDemodulatorXML leaves sourceId out while it is
     * -2, although setChannel rather than setDemodulator assigns it.
     */
    private int m_sourceId = -2;
    /**
     * Program id and the PIDs below use -1 as unset: getXML writes an empty element or none, and
     * getCustomPidString drops -1 from its set.
     */
    private int m_programId = -1;
    private int m_videoPid = -1;
    /**
     * -1 here makes getVideoPmtType fall through its switch and return 0.
     */
    private int m_videoType = -1;
    private int m_audioPid = -1;
    private int m_audioType = -1;
    private int m_teletextPid = -1;
    private int m_teletextSubtitlePage = -1;
    /**
     * replaceKeywords writes -realtime for $teletextrealtime while this is true and nothing when
     * false.
     */
    private boolean m_bTeletextRealTime = true;
    private int m_pmtPid = -1;
    private int m_pcrPid = -1;
    /**
     * setOtherPids drops duplicates and the current video and audio PID; the XML constructor, the
     * copy constructor and updateFromChannelScan fill the list as given.
     */
    private Vector<Integer> m_otherPIDs = new Vector<Integer>();
    /**
     * Subtracted from the custom PID set; replaceKeywords also lists these in exclude(...) and
     * patches each to stream type 0 in patchpmt.
     */
    private Vector<Integer> m_disabledPIDs = new Vector<Integer>();
    /**
     * setBuildPat and the XML constructor force this to false unless the selection mode can supply
     * a program id and PMT PID for buildpat(...).
     */
    private boolean m_bBuildPat = true;
    /**
     * When true, replaceKeywords adds ,vas to the progid(...) filter.
     */
    private boolean m_bIncludeVideoAudioSubtitleOnly = false;
    /**
     * When true in custom PID mode, replaceKeywords adds pt(videoPid, type) to patchpmt; -1 in
     * m_videoPmtType lets getVideoPmtType derive the type from m_videoType.
     */
    private boolean m_bPatchPmtVideo = false;
    /**
     * Raw explicit PMT type; getVideoPmtTypeStr labels this raw value, while getVideoPmtType
     * substitutes a default for -1.
     */
    private int m_videoPmtType = -1;
    private boolean m_bPatchPmtAudio = false;
    private int m_audioPmtType = -1;
    private int m_selection = SELECT_PROGRAMID;
    /**
     * The .deftype strings are the values the type setters fall back to for null, empty or
     * *UNDEFINED* input.
     */
    private String m_captureType = "Capture.deftype";
    private String m_previewType = "Preview.deftype";
    private String m_previewRemoteType = "Preview.remote.deftype";
    private String m_surfType = "Surf.deftype";
    private String m_surfRemoteType = "Surf.remote.deftype";
    /**
     * setCapturePath maps null and *UNDEFINED* to *, but keeps an empty string as given.
     */
    private String m_capturePath = "*";
    /**
     * Passed through DVScheduler.checkBreaks on set; replaceKeywords splits it with
     * DVScheduler.getArray to fill $userdata01, $userdata02 and onward.
     */
    private String m_userData = "";
    private int m_access = ACCESS_FTA;
    private String m_demodulatorName = "";
    /**
     * The first entry is the channel's network type for getNetworkType and every isXxx test; more
     * than one entry makes hasSubs true. The no-argument, name-only and name/frequency
     * constructors seed it with DVB-T, because firstElement throws on an empty Vector.
     */
    private Vector<String> m_networkTypes = new Vector<String>();
    /**
     * Tuning numbers use -2 as unset; getDemodulatorXML writes each only when above -2, while the
     * comparison methods compare -2 like any other value.
     */
    private int m_frequency = -2;
    private int m_bandwidth = -2;
    private String m_modulation = "";
    private int m_symbolRate = -2;
    private String m_fecInner = "";
    private int m_physicalChannel = -2;
    private String m_polarization = "";
    private int m_highOscillator = -2;
    private int m_lowOscillator = -2;
    private int m_lnbSwitch = -2;
    /**
     * Longitude counts as set only when it is above -2.0 and m_westLongitude is above -2, see
     * isLongitudeValid; the same test decides whether longitude-specific default channels are
     * looked up.
     */
    private double m_longitude = -2.0;
    /**
     * 0 means east and 1 west for getLongitudeDirection; getLongitudeAndDirection negates the
     * longitude for any value other than 0.
     */
    private int m_westLongitude = -2;
    private double m_azimuth = -2.0;
    private double m_elevation = -2.0;
    private String m_inputRange = "";
    private String m_pilot = "";
    private String m_rollOff = "";
    private String m_diseqc = "";
    /**
     * Left at -2, getWaitDiseqcReal searches the default channels and then falls back to
     * WAIT_DISEQC.
     */
    private int m_waitDiseqc = -2;
    private String m_demodulatorData = "";
    private int m_originalNetworkId = -2;
    private int m_transportStreamId = -2;
    private String m_characterSet = "";
    /**
     * Written by getDemodulatorXML as true or false and read back with Boolean.parseBoolean.
     */
    private boolean m_bEpgScan = false;
    /**
     * Filled only through addStream and addStreamString; the copy constructor copies the Vector
     * but shares the int arrays inside it.
     */
    private Vector<int[]> m_streams = new Vector<int[]>();
    private Vector<String> m_streamString = new Vector<String>();
    /**
     * Names of member channels; any entry makes hasChildren true, getChildChannels resolves them
     * by name through the DataStore, and isDataValid rejects the channel.
     */
    private Vector<String> m_childs = new Vector<String>();

    // =====================================================================
    // Constructors
    // =====================================================================

    public Channel() {
        // getNetworkType reads the first element, so the list must not be empty; DVB-T is the
        // starting value.
        m_networkTypes.add(NETWORK_TYPE_DVBT);
    }

    /**
     * The name is trimmed; null keeps the empty default name.
     */
    public Channel(String name) {
        if (name != null) m_name = name.trim();
        m_networkTypes.add(NETWORK_TYPE_DVBT);
    }

    /**
     * Copies the other channel's settings under a new name; a null name leaves the name empty
     * rather than taking channel's. Lists get fresh Vectors filled with the source's elements.
     */
    public Channel(String name, Channel channel) {

        if (name != null) m_name = name.trim();

        m_number              = channel.m_number;
        m_programId          = channel.m_programId;
        m_videoPid             = channel.m_videoPid;
        m_videoType           = channel.m_videoType;
        m_audioPid             = channel.m_audioPid;
        m_audioType            = channel.m_audioType;
        m_teletextPid         = channel.m_teletextPid;
        m_teletextSubtitlePage = channel.m_teletextSubtitlePage;
        m_bTeletextRealTime    = channel.m_bTeletextRealTime;
        m_pmtPid               = channel.m_pmtPid;
        m_pcrPid               = channel.m_pcrPid;
        m_otherPIDs.addAll(channel.m_otherPIDs);
        m_disabledPIDs.addAll(channel.m_disabledPIDs);
        m_bBuildPat             = channel.m_bBuildPat;
        m_bIncludeVideoAudioSubtitleOnly = channel.m_bIncludeVideoAudioSubtitleOnly;
        m_bPatchPmtVideo        = channel.m_bPatchPmtVideo;
        m_videoPmtType         = channel.m_videoPmtType;
        m_bPatchPmtAudio        = channel.m_bPatchPmtAudio;
        m_audioPmtType         = channel.m_audioPmtType;
        m_selection           = channel.m_selection;
        m_captureType         = channel.m_captureType;
        m_previewType         = channel.m_previewType;
        m_previewRemoteType    = channel.m_previewRemoteType;
        m_surfType            = channel.m_surfType;
        m_surfRemoteType       = channel.m_surfRemoteType;
        m_capturePath         = channel.m_capturePath;
        m_userData            = channel.m_userData;
        m_access              = channel.m_access;

        m_demodulatorName      = channel.m_demodulatorName;
        // m_networkTypes starts empty in this constructor, so the copy holds exactly the source's
        // network types with no DVB-T seed.
        m_networkTypes.addAll(channel.m_networkTypes);
        m_frequency            = channel.m_frequency;
        m_bandwidth            = channel.m_bandwidth;
        m_modulation           = channel.m_modulation;
        m_symbolRate           = channel.m_symbolRate;
        m_fecInner             = channel.m_fecInner;
        m_physicalChannel      = channel.m_physicalChannel;
        m_polarization         = channel.m_polarization;
        m_highOscillator       = channel.m_highOscillator;
        m_lowOscillator        = channel.m_lowOscillator;
        m_lnbSwitch            = channel.m_lnbSwitch;
        m_longitude            = channel.m_longitude;
        m_westLongitude         = channel.m_westLongitude;
        m_azimuth              = channel.m_azimuth;
        m_elevation            = channel.m_elevation;
        m_inputRange           = channel.m_inputRange;
        m_pilot                = channel.m_pilot;
        m_rollOff              = channel.m_rollOff;
        m_diseqc               = channel.m_diseqc;
        m_waitDiseqc           = channel.m_waitDiseqc;
        m_demodulatorData      = channel.m_demodulatorData;
        m_originalNetworkId    = channel.m_originalNetworkId;
        m_transportStreamId    = channel.m_transportStreamId;
        m_sourceId             = channel.m_sourceId;
        m_characterSet         = channel.m_characterSet;
        m_bEpgScan              = channel.m_bEpgScan;

        // The int arrays themselves are shared with the source, so writing into one affects both
        // channels.
        m_streams.addAll(channel.m_streams);
        m_streamString.addAll(channel.m_streamString);

        m_childs.addAll(channel.m_childs);
    }

    /**
     * Non-positive frequency or bandwidth is stored as the -2 marker; frequency 0 becomes -2 and
     * is then left out of getDemodulatorXML.
     */
    public Channel(String name, int frequency, int bandwidth, int programId) {

        if (name != null) m_name = name.trim();

        m_networkTypes.add(NETWORK_TYPE_DVBT);

        // A value of 0 or below cannot pass, so the field is either positive or exactly -2.
        m_frequency = (frequency > 0) ? frequency : -2;
        m_bandwidth = (bandwidth > 0) ? bandwidth : -2;

        m_programId = programId;
    }

    /**
     * The network types come only from networkTypes, since setDemodulator clears the list first; a
     * null networkTypes makes Vector.addAll throw NullPointerException.
     */
    public Channel(String demodulatorName,
                   Vector<String> networkTypes,
                   int frequency,
                   String modulation,
                   int symbolRate,
                   String fecInner,
                   int physicalChannel,
                   int bandwidth,
                   String polarization,
                   int highOscillator,
                   int lowOscillator,
                   int lnbSwitch,
                   double longitude,
                   int longitudeDirection,
                   double azimuth,
                   double elevation,
                   String inputRange,
                   String pilot,
                   String rollOff,
                   String diseqc,
                   int waitDiseqc,
                   String demodulatorData,
                   int originalNetworkId,
                   int transportStreamId,
                   String characterSet ) {

        setDemodulator(demodulatorName,
                       networkTypes,
                       frequency,
                       modulation,
                       symbolRate,
                       fecInner,
                       physicalChannel,
                       bandwidth,
                       polarization,
                       highOscillator,
                       lowOscillator,
                       lnbSwitch,
                       longitude,
                       longitudeDirection,
                       azimuth,
                       elevation,
                       inputRange,
                       pilot,
                       rollOff,
                       diseqc,
                       waitDiseqc,
                       demodulatorData,
                       originalNetworkId,
                       transportStreamId,
                       characterSet);
    }

    /**
     * Sets tuning values first, then channel values with disabled PIDs as null, so the disabled
     * list stays empty as on a new channel.
     */
    public Channel(String demodulatorName,
                   Vector<String> networkTypes,
                   int frequency,
                   String modulation,
                   int symbolRate,
                   String fecInner,
                   int physicalChannel,
                   int bandwidth,
                   String polarization,
                   int highOscillator,
                   int lowOscillator,
                   int lnbSwitch,
                   double longitude,
                   int longitudeDirection,
                   double azimuth,
                   double elevation,
                   String inputRange,
                   String pilot,
                   String rollOff,
                   String diseqc,
                   int waitDiseqc,
                   String demodulatorData,
                   int originalNetworkId,
                   int transportStreamId,
                   int sourceId,
                   String characterSet,
                   String name,
                   int number,
                   int access,
                   int programId,
                   int videoPid,
                   int videoType,
                   int audioPid,
                   int audioType,
                   int teletextPid,
                   int teletextSubtitlePage,
                   int pmtPid,
                   int pcrPid,
                   Vector<Integer> otherPids ) {

        setDemodulator(demodulatorName,
                       networkTypes,
                       frequency,
                       modulation,
                       symbolRate,
                       fecInner,
                       physicalChannel,
                       bandwidth,
                       polarization,
                       highOscillator,
                       lowOscillator,
                       lnbSwitch,
                       longitude,
                       longitudeDirection,
                       azimuth,
                       elevation,
                       inputRange,
                       pilot,
                       rollOff,
                       diseqc,
                       waitDiseqc,
                       demodulatorData,
                       originalNetworkId,
                       transportStreamId,
                       characterSet);

        // setChannel sets the video and audio PIDs before calling setOtherPids, so otherPids
        // entries equal to either are dropped.
        setChannel(name,
                   number,
                   access,
                   sourceId,
                   programId,
                   videoPid,
                   videoType,
                   audioPid,
                   audioType,
                   teletextPid,
                   teletextSubtitlePage,
                   pmtPid,
                   pcrPid,
                   otherPids,
                   null);
    }

    // =====================================================================
    // Method updateFromChannelScan
    // =====================================================================

    public void updateFromChannelScan(Channel scannedChannel) {

        // Takes PIDs, access and tuning values from a scanned channel but keeps this channel's
        // name, number, program id, selection, capture types, user data, network types,
        // demodulator name and character set.
        m_videoPid             = scannedChannel.m_videoPid;
        m_videoType           = scannedChannel.m_videoType;
        m_audioPid             = scannedChannel.m_audioPid;
        m_audioType            = scannedChannel.m_audioType;
        m_teletextPid         = scannedChannel.m_teletextPid;
        m_teletextSubtitlePage = scannedChannel.m_teletextSubtitlePage;
        m_pmtPid               = scannedChannel.m_pmtPid;
        m_pcrPid               = scannedChannel.m_pcrPid;

        // The other and disabled lists are replaced, not merged, and copied without the duplicate
        // and video/audio filtering of setOtherPids.
        m_otherPIDs.clear();
        m_otherPIDs.addAll(scannedChannel.m_otherPIDs);

        m_disabledPIDs.clear();
        m_disabledPIDs.addAll(scannedChannel.m_disabledPIDs);

        // Access comes from the scan so a change between free and scrambled is picked up.
        m_access = scannedChannel.m_access;

        m_frequency            = scannedChannel.m_frequency;
        m_bandwidth            = scannedChannel.m_bandwidth;
        m_modulation           = scannedChannel.m_modulation;
        m_symbolRate           = scannedChannel.m_symbolRate;
        m_fecInner             = scannedChannel.m_fecInner;
        m_physicalChannel      = scannedChannel.m_physicalChannel;
        m_polarization         = scannedChannel.m_polarization;
        m_highOscillator       = scannedChannel.m_highOscillator;
        m_lowOscillator        = scannedChannel.m_lowOscillator;
        m_lnbSwitch            = scannedChannel.m_lnbSwitch;
        m_longitude            = scannedChannel.m_longitude;
        m_westLongitude         = scannedChannel.m_westLongitude;
        m_azimuth              = scannedChannel.m_azimuth;
        m_elevation            = scannedChannel.m_elevation;
        m_inputRange           = scannedChannel.m_inputRange;
        m_pilot                = scannedChannel.m_pilot;
        m_rollOff              = scannedChannel.m_rollOff;
        m_diseqc               = scannedChannel.m_diseqc;
        m_waitDiseqc           = scannedChannel.m_waitDiseqc;
        m_demodulatorData      = scannedChannel.m_demodulatorData;
        m_originalNetworkId    = scannedChannel.m_originalNetworkId;
        m_transportStreamId    = scannedChannel.m_transportStreamId;
        m_sourceId             = scannedChannel.m_sourceId;
    }

    // =====================================================================
    // Method setDemodulator()
    // =====================================================================

    public void setDemodulator(String demodulatorName,
                               Vector<String> networkTypes,
                               int frequency,
                               String modulation,
                               int symbolRate,
                               String fecInner,
                               int physicalChannel,
                               int bandwidth,
                               String polarization,
                               int highOscillator,
                               int lowOscillator,
                               int lnbSwitch,
                               double longitude,
                               int longitudeDirection,
                               double azimuth,
                               double elevation,
                               String inputRange,
                               String pilot,
                               String rollOff,
                               String diseqc,
                               int waitDiseqc,
                               String demodulatorData,
                               int originalNetworkId,
                               int transportStreamId,
                               String characterSet ) {

        // A null string argument keeps the current value; numbers, the network type list and
        // characterSet are assigned as passed, characterSet without a null check.
        if (demodulatorName != null) m_demodulatorName = demodulatorName;

        // Network types, frequency, modulation, symbol rate, fec inner, physical channel, bandwidth
        m_networkTypes.clear();
        // An empty collection leaves the channel with no network type, after which getNetworkType
        // throws NoSuchElementException.
        m_networkTypes.addAll(networkTypes);
        m_frequency = frequency;
        if (modulation != null) m_modulation = modulation;
        m_symbolRate = symbolRate;
        if (fecInner != null) m_fecInner = fecInner;
        m_physicalChannel = physicalChannel;
        m_bandwidth = bandwidth;

        // Polarization
        if (polarization != null) m_polarization = polarization;

        // Oscillators
        m_highOscillator = highOscillator;
        m_lowOscillator = lowOscillator;
        m_lnbSwitch = lnbSwitch;

        // Longitude, azimuth, elevation
        m_longitude = longitude;
        // longitudeDirection lands in m_westLongitude: 0 reads as EAST and 1 as WEST in
        // getLongitudeDirection.
        m_westLongitude = longitudeDirection;
        m_azimuth = azimuth;
        m_elevation = elevation;

        // Input range, pilot, roll off
        if (inputRange != null) m_inputRange = inputRange;
        if (pilot != null) m_pilot = pilot;
        if (rollOff != null) m_rollOff = rollOff;

        // DiSEqC
        if (diseqc != null) m_diseqc = diseqc;
        m_waitDiseqc = waitDiseqc;

        // Demodulator data
        if (demodulatorData != null)
            m_demodulatorData = DVScheduler.checkBreaks(demodulatorData);

        // Original and transport stream id
        m_originalNetworkId = originalNetworkId;
        // Together with m_originalNetworkId these are compared by isDemodulatorSettingInputSimilar
        // but not by isDemodulatorSettingEqual.
        m_transportStreamId = transportStreamId;

        // Character set
        m_characterSet = characterSet;
    }

    // =====================================================================
    // Method setChannel()
    // =====================================================================

    public void setChannel(String name,
                           int number,
                           int access,
                           int sourceId,
                           int programId,
                           int videoPid,
                           int videoType,
                           int audioPid,
                           int audioType,
                           int teletextPid,
                           int teletextSubtitlePage,
                           int pmtPid,
                           int pcrPid,
                           Vector<Integer> otherPids,
                           Vector<Integer> disabledPids) {

        // A null name keeps the current name, other values overwrite; null disabledPids leaves the
        // disabled list untouched, whereas null otherPids clears the other list through
        // setOtherPids.
        if (name != null) m_name = name.trim();
        m_number = number;

        m_access = access;

        m_sourceId = sourceId;

        // Channel program id
        m_programId = programId;

        // Channel and program pids
        m_videoPid = videoPid;
        m_videoType = videoType;
        m_audioPid = audioPid;
        m_audioType = audioType;
        m_teletextPid = teletextPid;
        m_teletextSubtitlePage = teletextSubtitlePage;
        m_pmtPid = pmtPid;
        m_pcrPid = pcrPid;
        // Must come after the video and audio PIDs are assigned, because setOtherPids skips any
        // PID equal to either.
        setOtherPids(otherPids);
        // Replaces the disabled list only when a list is given.
        if (disabledPids != null) setDisabledPids(disabledPids);
    }

    // =====================================================================
    // Static method getPacketType
    // =====================================================================

    public static String getPacketType(int type) {
        // TYPE_INVALID, TYPE_UNKNOWN and any other number fall out of the switch and give Unknown.
        switch (type) {
            case TYPE_VIDEO_MPG:   return "Video MPG";
            case TYPE_AUDIO_MPG:   return "Audio MPG";
            case TYPE_AUDIO_AC3:   return "Audio AC3";
            case TYPE_AUDIO_AAC:   return "Audio AAC";
            case TYPE_AUDIO_LATM:  return "Audio LATM";
            case TYPE_TELETEXT:    return "Teletext";
            case TYPE_PCR:         return "PCR";
            case TYPE_PMT:         return "PMT";
            case TYPE_PRIVATE:     return "Private";
            case TYPE_SUBTITLE:    return "Subtitle";
            case TYPE_VIDEO_H264:  return "Video H264";
            case TYPE_VIDEO_AVS:   return "Video AVS";
            case TYPE_VIDEO_H265:  return "Video H265";
        }
        return "Unknown";
    }

    // =====================================================================
    // Method addStream
    // =====================================================================

    public void addStream(int[] pids) {
        // Stores the array reference itself, so later writes by the caller show up in getStreams.
        m_streams.add(pids);
    }

    // =====================================================================
    // Method getStreams
    // =====================================================================

    public Vector<int[]> getStreams() {
        // Returns the live Vector, so changes by the caller change this channel.
        return m_streams;
    }

    // =====================================================================
    // Method addStreamString
    // =====================================================================

    public void addStreamString(String s) {
        // Appends in call order; nothing else in this class reads the list except getStreamString
        // and the copy constructor.
        m_streamString.add(s);
    }

    // =====================================================================
    // Method getStreamString
    // =====================================================================

    public Vector<String> getStreamString() {
        // Returns the live Vector, not a copy.
        return m_streamString;
    }

    // =====================================================================
    // Constructor
    // =====================================================================

    public Channel(Node xml) {

        // Name and number come from attributes and everything else from child elements matched by
        // node name. A missing name attribute makes getNamedItem return null and the constructor
        // throw, whereas a missing or non-numeric number leaves m_number at -1.
        NamedNodeMap attributes = xml.getAttributes();

        // Name
        m_name = attributes.getNamedItem("name").getTextContent().trim();

        // Number
        try {
            // Trimmed before parsing, so " 7 " reads as 7.
            m_number = Integer.parseInt(attributes.getNamedItem("number").getTextContent().trim());
        }
        catch (Exception e) {
        }

        // No DVB-T seed here; the network types come only from networktype elements, in document
        // order.
        m_networkTypes.clear();
        m_childs.clear();

        // Go through all nodes
        NodeList children = xml.getChildNodes();
        Node node = null;
        // Text and whitespace nodes and unknown element names fall through every branch. For a
        // repeated element the later one wins, except networktype and childchannel, which append.
        for (int i = 0; i < children.getLength(); i++) {
            node = children.item(i);

            // Each numeric parse has its own try, so bad text leaves that field at its default or
            // at an earlier value and parsing continues.
            if (node.getNodeName().equals("access")) {
                try {
                    m_access = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("demodulatorname"))
                m_demodulatorName = node.getTextContent();

            else if (node.getNodeName().equals("networktype")) {
                String networkType = node.getTextContent();
                // The digits 0 to 3 are translated to network type names, e.g. "2" becomes DVB-S;
                // any other text is kept as written.
                if (networkType.equals("0"))
                    networkType = NETWORK_TYPE_DVBT;
                else if (networkType.equals("1"))
                    networkType = NETWORK_TYPE_DVBC;
                else if (networkType.equals("2"))
                    networkType = NETWORK_TYPE_DVBS;
                else if (networkType.equals("3"))
                    networkType = NETWORK_TYPE_ATSC;
                m_networkTypes.add(networkType);
            }
            else if (node.getNodeName().equals("frequency")) {
                try {
                    m_frequency = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("modulation"))
                m_modulation = node.getTextContent();

            else if (node.getNodeName().equals("symbolrate")) {
                try {
                    m_symbolRate = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("fecInner"))
                m_fecInner = node.getTextContent();

            else if (node.getNodeName().equals("physicalchannel")) {
                try {
                    m_physicalChannel = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("bandwidth")) {
                try {
                    m_bandwidth = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("polarization"))
                m_polarization = node.getTextContent();

            else if (node.getNodeName().equals("highosc")) {
                try {
                    m_highOscillator = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("lowosc")) {
                try {
                    m_lowOscillator = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("lnbswitch")) {
                try {
                    m_lnbSwitch = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("longitude")) {
                try {
                    m_longitude = Double.parseDouble(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("westlongitude")) {
                try {
                    m_westLongitude = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("azimuth")) {
                try {
                    m_azimuth = Double.parseDouble(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("elevation")) {
                try {
                    m_elevation = Double.parseDouble(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("inputrange"))
                m_inputRange = node.getTextContent();

            else if (node.getNodeName().equals("pilot"))
                m_pilot = node.getTextContent();

            else if (node.getNodeName().equals("rollOff"))
                m_rollOff = node.getTextContent();
                
            else if (node.getNodeName().equals("diseqc"))
                m_diseqc = node.getTextContent();

            else if (node.getNodeName().equals("waitDiseqc")) {
                try {
                    m_waitDiseqc = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("originalNetworkId")) {
                try {
                    m_originalNetworkId = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("transportStreamId")) {
                try {
                    m_transportStreamId = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("sourceId")) {
                try {
                    m_sourceId = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("characterSet"))
                m_characterSet = node.getTextContent();

            else if (node.getNodeName().equals("epgScan")) {
                try {
                    // Boolean.parseBoolean does not throw; any text other than a case-insensitive
                    // true gives false.
                    m_bEpgScan = Boolean.parseBoolean(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("program_id")) {
                try {
                    m_programId = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }

                // video_audio_subtitle_only is an attribute of program_id; when it is absent,
                // getNamedItem returns null and the catch keeps the flag false.
                NamedNodeMap attrib = node.getAttributes();
                try {
                    m_bIncludeVideoAudioSubtitleOnly = Boolean.parseBoolean(attrib.getNamedItem("video_audio_subtitle_only").getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("video_id")) {
                try {
                    m_videoPid = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }

                NamedNodeMap attrib = node.getAttributes();
                try {
                    // Type, patch flag and PMT type each have their own try, so one missing
                    // attribute does not stop the others from being read.
                    m_videoType = Integer.parseInt(attrib.getNamedItem("type").getTextContent());
                }
                catch (Exception e) {
                }

                try {
                    m_bPatchPmtVideo = Boolean.parseBoolean(attrib.getNamedItem("patch_pmt").getTextContent());
                }
                catch (Exception e) {
                }

                try {
                    m_videoPmtType = Integer.parseInt(attrib.getNamedItem("pmt_type").getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("audio_id")) {
                try {
                    m_audioPid = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }

                NamedNodeMap attrib = node.getAttributes();
                try {
                    m_audioType = Integer.parseInt(attrib.getNamedItem("type").getTextContent());
                }
                catch (Exception e) {
                }

                try {
                    m_bPatchPmtAudio = Boolean.parseBoolean(attrib.getNamedItem("patch_pmt").getTextContent());
                }
                catch (Exception e) {
                }

                try {
                    m_audioPmtType = Integer.parseInt(attrib.getNamedItem("pmt_type").getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("teletext_id")) {
                try {
                    m_teletextPid = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }

                NamedNodeMap attrib = node.getAttributes();
                try {
                    // getXML writes subtitle_page only when the page is above -1, so its absence
                    // here keeps -1.
                    m_teletextSubtitlePage = Integer.parseInt(attrib.getNamedItem("subtitle_page").getTextContent());
                }
                catch (Exception e) {
                }

                try {
                    // Without a realtime attribute the flag keeps its default of true.
                    m_bTeletextRealTime = Boolean.parseBoolean(attrib.getNamedItem("realtime").getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("pmt_id")) {
                try {
                    m_pmtPid = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("pcr_id")) {
                try {
                    m_pcrPid = Integer.parseInt(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("selection")) {
                // This parse has no try, so non-numeric selection text makes the constructor throw
                // NumberFormatException.
                m_selection = Integer.parseInt(node.getTextContent());
            }
            else if (node.getNodeName().equals("build_pat")) {
                try {
                    m_bBuildPat = Boolean.parseBoolean(node.getTextContent());
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("other_id")) {
                // Cleared, then filled from comma-separated text with empty parts skipped: "101,
                // 102,,103" gives 101, 102 and 103. A bad number ends the loop, keeping the PIDs
                // parsed before it.
                m_otherPIDs.clear();
                try {
                    String[] pids = node.getTextContent().split(",");
                    for (int j = 0; j < pids.length; j++) {
                        String pid = pids[j].trim();

                        if (pid.isEmpty())
                            continue;

                        m_otherPIDs.add(Integer.parseInt(pid.trim()));
                    }
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("disabled_id")) {
                // Same parsing as other_id; getXML writes this list with
                // getDisabledPidString(false), which this loop reads back.
                m_disabledPIDs.clear();
                try {
                    String[] pids = node.getTextContent().split(",");
                    for (int j = 0; j < pids.length; j++) {
                        String pid = pids[j].trim();

                        if (pid.isEmpty())
                            continue;

                        m_disabledPIDs.add(Integer.parseInt(pid.trim()));
                    }
                }
                catch (Exception e) {
                }
            }
            else if (node.getNodeName().equals("capturetype")) {
                m_captureType = node.getTextContent();
            }
            else if (node.getNodeName().equals("previewtype")) {
                m_previewType = node.getTextContent();
            }
            else if (node.getNodeName().equals("previewremotetype")) {
                m_previewRemoteType = node.getTextContent();
            }
            else if (node.getNodeName().equals("surftype")) {
                m_surfType = node.getTextContent();
            }
            else if (node.getNodeName().equals("surfremotetype")) {
                m_surfRemoteType = node.getTextContent();
            }
            else if (node.getNodeName().equals("capturepath")) {
                m_capturePath = node.getTextContent();
            }
            else if (node.getNodeName().equals("userdata")) {
                // Passed through checkBreaks as setUserData does, so both paths store the same
                // form.
                m_userData = DVScheduler.checkBreaks(node.getTextContent());
            }
            else if (node.getNodeName().equals("demodulatordata")) {
                m_demodulatorData = DVScheduler.checkBreaks(node.getTextContent());
            }
            else if (node.getNodeName().equals("childchannel")) {
                // Each childchannel element adds one member name, in document order.
                m_childs.add(node.getTextContent());
            }
        }

        // Runs after the loop so that selection, program id and PMT PID are all known whatever the
        // element order; it applies the setBuildPat rule. Selection 2 with program id 5 and PMT
        // PID -1 turns a true build_pat into false.
        m_bBuildPat = m_bBuildPat &&
                      ((m_selection == Channel.SELECT_PROGRAMID) ||
                       (m_selection == Channel.SELECT_FULLTS) ||
                       (m_selection == Channel.SELECT_CUSTOMPID && m_programId > -1 && m_pmtPid > -1));
    }

    // =====================================================================
    // Getters
    // =====================================================================

    public int getVideoPid() {
        return m_videoPid;
    }

    public int getVideoType() {
        return m_videoType;
    }

    /**
     * Delegates to the static overload with this channel's video type.
     */
    public String getVideoTypeStr() {
        return getVideoTypeStr(m_videoType);
    }

    /**
     * Audio codes and -1 fall out of the switch and give Unknown.
     */
    public static String getVideoTypeStr(int type) {
        switch (type) {
            case Channel.TYPE_VIDEO_MPG:  return "MPG";
            case Channel.TYPE_VIDEO_H264: return "H264";
            case Channel.TYPE_VIDEO_AVS:  return "AVS";
            case Channel.TYPE_VIDEO_H265: return "H265";
        }
        return "Unknown";
    }

    /**
     * Reads the raw m_videoPmtType, not the value getVideoPmtType derives, so -1 and PMT numbers
     * that are not TYPE_ codes give Unknown.
     */
    public String getVideoPmtTypeStr() {
        return getVideoTypeStr(m_videoPmtType);
    }

    public int getAudioPid() {
        return m_audioPid;
    }

    public int getSelection() {
        return m_selection;
    }

    /**
     * Values outside the three SELECT_ codes give Unknown.
     */
    public String getSelectionStr() {
        switch (getSelection()) {
            case Channel.SELECT_PROGRAMID:  return "Program ID";
            case Channel.SELECT_FULLTS:     return "All";
            case Channel.SELECT_CUSTOMPID:  return "PIDs";
        }
        return "Unknown";
    }

    /**
     * Program id mode with id 12 gives "Program ID: 12"; custom PID mode lists the PIDs with
     * spaces after the commas.
     */
    public String getSelectionDescription() {
        switch (getSelection()) {
            case Channel.SELECT_PROGRAMID:  return "Program ID: " + getProgramId();
            case Channel.SELECT_FULLTS:     return "All";
            case Channel.SELECT_CUSTOMPID:  return "PIDs: " + getCustomPidString(true);
        }
        return "Unknown";
    }

    /**
     * Collects video, audio, teletext, PMT and PCR PIDs plus other PIDs in a HashSet, so
     * duplicates collapse, then removes disabled PIDs and the markers. HashSet order is not
     * insertion order: video 100, audio 101, PMT 32, others [101, 200] and disabled [200] give
     * 100, 101 and 32 in some order.
     */
    public String getCustomPidString(boolean pretty) {

        Set<Integer> pids = new HashSet<Integer>();
        pids.add(getVideoPid());
        pids.add(getAudioPid());
        pids.add(getTeletextPid());
        pids.add(getPmtPid());
        pids.add(getPcrPid());
        pids.addAll(m_otherPIDs);
        pids.removeAll(m_disabledPIDs);
        // Without these removals unset PIDs would appear as -1 in the pid(...) filter built by
        // replaceKeywords.
        pids.remove(-1);
        pids.remove(-2);

        String result = "";
        Iterator<Integer> it = pids.iterator();
        while (it.hasNext()) {
            // A separator goes before every PID but the first; pretty adds a space for display,
            // and replaceKeywords uses the compact form.
            if (!result.isEmpty()) result += (pretty) ? ", " : ",";
            result += it.next();
        }
        return result;
    }

    public int getOtherPidSize() {
        return m_otherPIDs.size();
    }

    /**
     * Unboxes the stored Integer; an index out of range makes Vector.get throw
     * ArrayIndexOutOfBoundsException.
     */
    public int getOtherPid(int index) {
        return m_otherPIDs.get(index);
    }

    /**
     * Returns the live Vector, so adding through it skips the setOtherPids filtering.
     */
    public Vector<Integer> getOtherPids() {
        return m_otherPIDs;
    }

    /**
     * index is an int, so Vector.remove(int) removes by position, not by PID value.
     */
    public void deleteOtherPid(int index) {
        m_otherPIDs.remove(index);
    }

    public int getDisabledPidSize() {
        return m_disabledPIDs.size();
    }

    public int getDisabledPid(int index) {
        return m_disabledPIDs.get(index);
    }

    public Vector<Integer> getDisabledPids() {
        return m_disabledPIDs;
    }

    public void deleteDisabledPid(int index) {
        m_disabledPIDs.remove(index);
    }

    /**
     * Joins in list order: [101, 200] gives "101,200", or "101, 200" with pretty. getXML writes
     * the compact form and the XML constructor splits it on commas.
     */
    public String getOtherPidString(boolean pretty) {

        String result = "";
        Integer[] pids = m_otherPIDs.toArray(new Integer[0]);
        for (int i = 0; i < pids.length; i++) {
            if (i > 0) {
                if (pretty)
                    result += ", ";
                else
                    result += ",";
            }
            result += pids[i];
        }
        return result;
    }

    /**
     * Same joining as getOtherPidString; the compact form is also what replaceKeywords puts inside
     * exclude(...).
     */
    public String getDisabledPidString(boolean pretty) {

        String result = "";
        Integer[] pids = m_disabledPIDs.toArray(new Integer[0]);
        for (int i = 0; i < pids.length; i++) {
            if (i > 0) {
                if (pretty)
                    result += ", ";
                else
                    result += ",";
            }
            result += pids[i];
        }
        return result;
    }

    public void setVideoPid(int pid) {
        m_videoPid = pid;
    }

    public void setVideoType(int type) {
        m_videoType = type;
    }

    public void setAudioPid(int pid) {
        m_audioPid = pid;
    }

    public void setSelection(int selection) {
        m_selection = selection;
    }

    /**
     * Clears first, so null empties the list; duplicates are kept once in first-seen order. Unlike
     * setOtherPids, the video and audio PIDs are not filtered out.
     */
    public void setDisabledPids(Vector<Integer> pids) {

        m_disabledPIDs.clear();

        if (pids == null)
            return;

        for (int i = 0; i < pids.size(); i++) {
            int pid = pids.get(i);
            if (m_disabledPIDs.contains(pid))
                continue;

            m_disabledPIDs.add(pid);
        }
    }

    /**
     * Clears, then adds each PID that is new and not the current video or audio PID: with video
     * 100 and audio 101, [101, 200, 200, 300] stores [200, 300]. Later changes to the video or
     * audio PID do not filter this list again.
     */
    public void setOtherPids(Vector<Integer> pids) {

        m_otherPIDs.clear();

        if (pids == null)
            return;

        for (int i = 0; i < pids.size(); i++) {
            int pid = pids.get(i);
            // contains on a Vector is a linear scan, which keeps the first-seen order of the
            // input.
            if (m_otherPIDs.contains(pid))
                continue;

            if (pid == getVideoPid() || pid == getAudioPid())
                continue;

            m_otherPIDs.add(pid);
        }
    }

    public void setAudioType(int type) {
        m_audioType = type;
    }

    public int getAudioType() {
        return m_audioType;
    }

    public String getAudioTypeStr() {
        return getAudioTypeStr(m_audioType);
    }

    /**
     * TYPE_AUDIO_MPG is labelled MP2 here, while getAudioTypesXml names the same code MPG.
     */
    public static String getAudioTypeStr(int type) {
        switch (type) {
            case Channel.TYPE_AUDIO_MPG:   return "MP2";
            case Channel.TYPE_AUDIO_AC3:   return "AC3";
            case Channel.TYPE_AUDIO_AAC:   return "AAC";
            case Channel.TYPE_AUDIO_LATM:  return "LATM";
        }
        return "Unknown";
    }

    /**
     * Reads the raw m_audioPmtType, so -1 gives Unknown rather than the default getAudioPmtType
     * would derive.
     */
    public String getAudioPmtTypeStr() {
        return getAudioTypeStr(m_audioPmtType);
    }

    /**
     * Appends one item element per selectable audio type to root, each with a display name and the
     * numeric code as value.
     */
    public static void getAudioTypesXml(Document doc, Element root) {

        // The first item, with an empty name and value -1, carries the unset type value.
        Element item = doc.createElement("item");
        item.setAttribute("name", "");
        item.setAttribute("value", "-1");
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "MPG");
        item.setAttribute("value", Integer.toString(Channel.TYPE_AUDIO_MPG));
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "AC3");
        item.setAttribute("value", Integer.toString(Channel.TYPE_AUDIO_AC3));
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "AAC");
        item.setAttribute("value", Integer.toString(Channel.TYPE_AUDIO_AAC));
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "LATM");
        item.setAttribute("value", Integer.toString(Channel.TYPE_AUDIO_LATM));
        root.appendChild(item);
    }

    /**
     * Same layout as getAudioTypesXml, with an empty -1 item followed by the four video codes.
     */
    public static void getVideoTypesXml(Document doc, Element root) {

        Element item = doc.createElement("item");
        item.setAttribute("name", "");
        item.setAttribute("value", "-1");
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "MPG");
        item.setAttribute("value", Integer.toString(Channel.TYPE_VIDEO_MPG));
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "H264");
        item.setAttribute("value", Integer.toString(Channel.TYPE_VIDEO_H264));
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "AVS");
        item.setAttribute("value", Integer.toString(Channel.TYPE_VIDEO_AVS));
        root.appendChild(item);

        item = doc.createElement("item");
        item.setAttribute("name", "H265");
        item.setAttribute("value", Integer.toString(Channel.TYPE_VIDEO_H265));
        root.appendChild(item);
    }

    public int getBandwidth() {
        return m_bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        m_bandwidth = bandwidth;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Unlike the constructors and setChannel, a null name makes trim throw NullPointerException
     * here.
     */
    public void setName(String name) {
        m_name = name.trim();
    }

    /**
     * A null name is ignored and the current one kept.
     */
    public void setDemodulatorName(String demodulatorName) {
        if (demodulatorName != null) m_demodulatorName = demodulatorName;
    }

    public String getDemodulatorName() {
        return m_demodulatorName;
    }

    public int getNumber() {
        return m_number;
    }

    public void setNumber(int number) {
        m_number = number;
    }

    public int getFrequency() {
        return m_frequency;
    }

    public void setFrequency(int frequency) {
        m_frequency = frequency;
    }

    public void setProgramId(int pid) {
        m_programId = pid;
    }

    public int getProgramId() {
        return m_programId;
    }

    public String getCapType() {
        return m_captureType;
    }

    /**
     * Null, empty or *UNDEFINED* resets to Capture.deftype, so after this setter the value is
     * never empty.
     */
    public void setCaptureType(String captureType) throws Exception {
        m_captureType = (captureType == null || captureType.isEmpty() || captureType.equals("*UNDEFINED*")) ? "Capture.deftype" : captureType;
    }

    public String getPreviewType() {
        return m_previewType;
    }

    /**
     * Same rule as setCaptureType, with Preview.deftype as the fallback.
     */
    public void setPreviewType(String previewType) throws Exception {
        m_previewType = (previewType == null || previewType.isEmpty() || previewType.equals("*UNDEFINED*")) ? "Preview.deftype" : previewType;
    }

    public String getPreviewRemoteType() {
        return m_previewRemoteType;
    }

    /**
     * Same rule, with Preview.remote.deftype as the fallback.
     */
    public void setPreviewRemoteType(String previewRemoteType) throws Exception {
        m_previewRemoteType = (previewRemoteType == null || previewRemoteType.isEmpty() || previewRemoteType.equals("*UNDEFINED*")) ? "Preview.remote.deftype" : previewRemoteType;
    }

    public String getSurfType() {
        return m_surfType;
    }

    /**
     * Same rule, with Surf.deftype as the fallback.
     */
    public void setSurfType(String surfType) throws Exception {
        m_surfType = (surfType == null || surfType.isEmpty() || surfType.equals("*UNDEFINED*")) ? "Surf.deftype" : surfType;
    }

    public String getSurfRemoteType() {
        return m_surfRemoteType;
    }

    /**
     * Same rule, with Surf.remote.deftype as the fallback.
     */
    public void setSurfRemoteType(String surfRemoteType) throws Exception {
        m_surfRemoteType = (surfRemoteType == null || surfRemoteType.isEmpty() || surfRemoteType.equals("*UNDEFINED*")) ? "Surf.remote.deftype" : surfRemoteType;
    }

    public String getCapturePath() {
        return m_capturePath;
    }

    /**
     * Null and *UNDEFINED* become *, but an empty string is stored as given, unlike the type
     * setters.
     */
    public void setCapturePath(String capturePath) throws Exception {
        m_capturePath = (capturePath == null || capturePath.equals("*UNDEFINED*")) ? "*" : capturePath;
    }

    public String getUserData() {
        return m_userData;
    }

    /**
     * Null keeps the current data; other text goes through checkBreaks as the XML constructor
     * does.
     */
    public void setUserData(String userData) throws Exception {
        if (userData != null) m_userData = DVScheduler.checkBreaks(userData);
    }

    public String getDemodulatorData() {
        return m_demodulatorData;
    }

    /**
     * Null keeps the current data, matching the null rule of the long setDemodulator.
     */
    public void setDemodulatorData(String demodulatorData) throws Exception {
        if (demodulatorData != null) m_demodulatorData = DVScheduler.checkBreaks(demodulatorData);
    }

    /**
     * Writes tuning settings as child elements of root. Numbers are written only when above -2, so
     * unset ones are left out and read back as the -2 defaults; strings and westlongitude are
     * always written, even when empty or -2.
     */
    public void getDemodulatorXML(Document doc, Element root, boolean getAllNetworkTypes) {

        Element item = null;

        // Demodulator name
        item = doc.createElement("demodulatorname");
        item.appendChild(doc.createTextNode(m_demodulatorName));
        root.appendChild(item);

        // Network types
        if (getAllNetworkTypes) {
            // Every network type gets its own networktype element, which the XML constructor
            // appends back in the same order.
            Iterator<String> it = m_networkTypes.iterator();
            while (it.hasNext()) {
                item = doc.createElement("networktype");
                item.appendChild(doc.createTextNode(it.next()));
                root.appendChild(item);
            }
        }
        else {
            // Only the first network type is written when getAllNetworkTypes is false, so a
            // channel rebuilt from it has one type and hasSubs is false.
            item = doc.createElement("networktype");
            item.appendChild(doc.createTextNode(getNetworkType()));
            root.appendChild(item);
        }

        // The test is against -2 only, so -2 is omitted but -1 would be written.
        if (m_frequency > -2) {
            item = doc.createElement("frequency");
            item.appendChild(doc.createTextNode(Integer.toString(m_frequency)));
            root.appendChild(item);
        }

        // Modulation
        item = doc.createElement("modulation");
        item.appendChild(doc.createTextNode(m_modulation));
        root.appendChild(item);

        if (m_symbolRate > -2) {
            item = doc.createElement("symbolrate");
            item.appendChild(doc.createTextNode(Integer.toString(m_symbolRate)));
            root.appendChild(item);
        }

        // FEC
        item = doc.createElement("fecInner");
        item.appendChild(doc.createTextNode(m_fecInner));
        root.appendChild(item);

        if (m_physicalChannel > -2) {
            item = doc.createElement("physicalchannel");
            item.appendChild(doc.createTextNode(Integer.toString(m_physicalChannel)));
            root.appendChild(item);
        }

        // Bandwidth
        if (m_bandwidth > -2) {
            item = doc.createElement("bandwidth");
            item.appendChild(doc.createTextNode(Integer.toString(m_bandwidth)));
            root.appendChild(item);
        }

        // Polarization
        item = doc.createElement("polarization");
        item.appendChild(doc.createTextNode(m_polarization));
        root.appendChild(item);

        if (m_highOscillator > -2) {
            item = doc.createElement("highosc");
            item.appendChild(doc.createTextNode(Integer.toString(m_highOscillator)));
            root.appendChild(item);
        }

        if (m_lowOscillator > -2) {
            item = doc.createElement("lowosc");
            item.appendChild(doc.createTextNode(Integer.toString(m_lowOscillator)));
            root.appendChild(item);
        }

        if (m_lnbSwitch > -2) {
            item = doc.createElement("lnbswitch");
            item.appendChild(doc.createTextNode(Integer.toString(m_lnbSwitch)));
            root.appendChild(item);
        }

        if (m_longitude > -2.0) {
            item = doc.createElement("longitude");
            item.appendChild(doc.createTextNode(Double.toString(m_longitude)));
            root.appendChild(item);
        }

        // Long direction
        item = doc.createElement("westlongitude");
        // Written even when -2; the XML constructor parses it back to -2, so the unset marker
        // survives.
        item.appendChild(doc.createTextNode(Integer.toString(m_westLongitude)));
        root.appendChild(item);

        if (m_azimuth > -2.0) {
            item = doc.createElement("azimuth");
            item.appendChild(doc.createTextNode(Double.toString(m_azimuth)));
            root.appendChild(item);
        }

        if (m_elevation > -2.0) {
            item = doc.createElement("elevation");
            item.appendChild(doc.createTextNode(Double.toString(m_elevation)));
            root.appendChild(item);
        }

        // Input range, pilot, roll off
        item = doc.createElement("inputrange");
        item.appendChild(doc.createTextNode(m_inputRange));
        root.appendChild(item);

        item = doc.createElement("pilot");
        item.appendChild(doc.createTextNode(m_pilot));
        root.appendChild(item);

        item = doc.createElement("rollOff");
        item.appendChild(doc.createTextNode(m_rollOff));
        root.appendChild(item);

        // DiSEqC
        item = doc.createElement("diseqc");
        item.appendChild(doc.createTextNode(m_diseqc));
        root.appendChild(item);

        if (m_waitDiseqc > -2) {
            item = doc.createElement("waitDiseqc");
            item.appendChild(doc.createTextNode(Integer.toString(m_waitDiseqc)));
            root.appendChild(item);
        }

        // Demodulator data
        item = doc.createElement("demodulatordata");
        item.appendChild(doc.createTextNode(m_demodulatorData));
        root.appendChild(item);

        // Original and transport stream id
        if (m_originalNetworkId > -2) {
            item = doc.createElement("originalNetworkId");
            item.appendChild(doc.createTextNode(Integer.toString(m_originalNetworkId)));
            root.appendChild(item);
        }

        if (m_transportStreamId > -2) {
            item = doc.createElement("transportStreamId");
            item.appendChild(doc.createTextNode(Integer.toString(m_transportStreamId)));
            root.appendChild(item);
        }

        // sourceId is written with the tuning elements although setChannel assigns it.
        if (m_sourceId > -2) {
            item = doc.createElement("sourceId");
            item.appendChild(doc.createTextNode(Integer.toString(m_sourceId)));
            root.appendChild(item);
        }

        // Character set
        item = doc.createElement("characterSet");
        item.appendChild(doc.createTextNode(m_characterSet));
        root.appendChild(item);

        // epg scan
        item = doc.createElement("epgScan");
        // Written as true or false, the text Boolean.parseBoolean reads back.
        item.appendChild(doc.createTextNode(Boolean.toString(m_bEpgScan)));
        root.appendChild(item);
    }

    /**
     * Writes tuning elements first, then sets name and number attributes on root and appends the
     * stream selection elements. Element and attribute names match what the XML constructor reads,
     * so a channel written here can be rebuilt from root.
     */
    public void getXML(Document doc, Element root, boolean getAllNetworkTypes) {

        Element item = null;

        // Fills root before the channel elements below are appended, giving the element order the
        // reader sees.
        getDemodulatorXML(doc, root, getAllNetworkTypes);

        // Name and number
        root.setAttribute("name", m_name);
        // Left out while -1, which the XML constructor also assumes when the attribute is missing.
        if (m_number > -1)  {
            root.setAttribute("number", Integer.toString(m_number));
        }

        // Access
        item = doc.createElement("access");
        item.appendChild(doc.createTextNode(Integer.toString(m_access)));
        root.appendChild(item);

        // Channel program id
        item = doc.createElement("program_id");
        // program_id is always written; while unset its text stays empty, which the reader's parse
        // rejects, keeping -1.
        item.setAttribute("video_audio_subtitle_only", Boolean.toString(m_bIncludeVideoAudioSubtitleOnly));
        if (m_programId > -1)
            item.appendChild(doc.createTextNode(Integer.toString(m_programId)));
        root.appendChild(item);

        // Channel and program pids
        item = doc.createElement("video_id");
        // type, patch_pmt and pmt_type are written even when -1 or false, so the reader restores
        // them exactly.
        item.setAttribute("type", Integer.toString(m_videoType));
        item.setAttribute("patch_pmt", Boolean.toString(m_bPatchPmtVideo));
        item.setAttribute("pmt_type", Integer.toString(m_videoPmtType));
        if (m_videoPid > -1)
            item.appendChild(doc.createTextNode(Integer.toString(m_videoPid)));
        root.appendChild(item);

        item = doc.createElement("audio_id");
        item.setAttribute("type", Integer.toString(m_audioType));
        item.setAttribute("patch_pmt", Boolean.toString(m_bPatchPmtAudio));
        item.setAttribute("pmt_type", Integer.toString(m_audioPmtType));
        if (m_audioPid > -1)
            item.appendChild(doc.createTextNode(Integer.toString(m_audioPid)));
        root.appendChild(item);

        item = doc.createElement("teletext_id");
        // subtitle_page is written only when set, while realtime is always written.
        if (m_teletextSubtitlePage > -1)
            item.setAttribute("subtitle_page", Integer.toString(m_teletextSubtitlePage));
        item.setAttribute("realtime", Boolean.toString(m_bTeletextRealTime));
        if (m_teletextPid > -1)
            item.appendChild(doc.createTextNode(Integer.toString(m_teletextPid)));
        root.appendChild(item);

        // pmt_id and pcr_id are left out while -1, which the reader keeps as -1.
        if (m_pmtPid > -1) {
            item = doc.createElement("pmt_id");
            item.appendChild(doc.createTextNode(Integer.toString(m_pmtPid)));
            root.appendChild(item);
        }

        if (m_pcrPid > -1) {
            item = doc.createElement("pcr_id");
            item.appendChild(doc.createTextNode(Integer.toString(m_pcrPid)));
            root.appendChild(item);
        }

        // Build PAT
        item = doc.createElement("build_pat");
        // The stored flag was already limited by setBuildPat, and the reader limits it again after
        // reading selection.
        item.appendChild(doc.createTextNode(Boolean.toString(m_bBuildPat)));
        root.appendChild(item);

        // Selection
        item = doc.createElement("selection");
        item.appendChild(doc.createTextNode(Integer.toString(m_selection)));
        root.appendChild(item);

        // Other and disabled PIDs
        item = doc.createElement("other_id");
        // Comma-joined without spaces; the reader splits on commas and trims each part.
        item.appendChild(doc.createTextNode(getOtherPidString(false)));
        root.appendChild(item);

        item = doc.createElement("disabled_id");
        item.appendChild(doc.createTextNode(getDisabledPidString(false)));
        root.appendChild(item);

        // Capture type
        item = doc.createElement("capturetype");
        item.appendChild(doc.createTextNode(m_captureType));
        root.appendChild(item);

        // Preview type
        item = doc.createElement("previewtype");
        item.appendChild(doc.createTextNode(m_previewType));
        root.appendChild(item);

        // Preview remote type
        item = doc.createElement("previewremotetype");
        item.appendChild(doc.createTextNode(m_previewRemoteType));
        root.appendChild(item);

        // Surf type
        item = doc.createElement("surftype");
        item.appendChild(doc.createTextNode(m_surfType));
        root.appendChild(item);

        // Surf remote type
        item = doc.createElement("surfremotetype");
        item.appendChild(doc.createTextNode(m_surfRemoteType));
        root.appendChild(item);

        // Capture path
        item = doc.createElement("capturepath");
        item.appendChild(doc.createTextNode(m_capturePath));
        root.appendChild(item);

        // User data
        item = doc.createElement("userdata");
        item.appendChild(doc.createTextNode(m_userData));
        root.appendChild(item);

        // One childchannel element per member name, in list order.
        Iterator<String> it = m_childs.iterator();
        while (it.hasNext()) {
            item = doc.createElement("childchannel");
            item.appendChild(doc.createTextNode(it.next()));
            root.appendChild(item);
        }
    }

    // =====================================================================
    // Method isDataValid
    // =====================================================================

    public boolean isDataValid() {

        // Any channel with child names fails validation, whatever its other settings.
        if (hasChildren()) // Container
            return false;

        // Selections outside 0 to 2 fail.
        if (m_selection < SELECT_PROGRAMID || m_selection > SELECT_CUSTOMPID)
            return false;

        // Program id mode needs a program id of 0 or more; full TS needs nothing else.
        if (m_selection == SELECT_PROGRAMID) {
            if (m_programId < 0)
                return false;
        }
        else if (m_selection == SELECT_CUSTOMPID) {
            // Custom PID mode needs at least one PID of 0 or more among video, audio, teletext,
            // PMT and PCR, or a non-empty other list. Disabled PIDs are not subtracted here.
            if (m_videoPid < 0 &&
                m_audioPid < 0 && m_teletextPid < 0 && m_pmtPid < 0 &&
                m_pcrPid < 0 && (m_otherPIDs == null || m_otherPIDs.isEmpty())) // Pids
                return false;
        }

        return true;
    }

    // =====================================================================
    // Method getHardDemodulatorSetting()
    // =====================================================================

    public String getHardDemodulatorSetting() {
        // Only the first network type is returned, as stored, without mapping to its primary type.
        return getNetworkType();
    }

    // =====================================================================
    // Method isHardDemodulatorSettingEqual()
    // =====================================================================

    public boolean isHardDemodulatorSettingEqual(Channel channel) {

        // Two channels match when their first network types are equal strings; DVB-S and DVB-S2 do
        // not match here.
        return getHardDemodulatorSetting().equals(channel.getHardDemodulatorSetting());
    }

    // =====================================================================
    // Method getLocation()
    // =====================================================================

    public String getLocation() {
        // Joins longitude, direction, azimuth and elevation with spaces: 19.2, 0, -2.0 and -2.0
        // give "19.2 0 -2.0 -2.0".
        return m_longitude + " " + m_westLongitude + " " + m_azimuth + " " + m_elevation;
    }

    // =====================================================================
    // Method isLocationEqual()
    // =====================================================================

    public boolean isLocationEqual(Channel channel) {
        // Compares only longitude and direction, with exact double equality.
        return (m_longitude == channel.m_longitude && m_westLongitude == channel.m_westLongitude);
    }

    // =====================================================================
    // Method getSimilarDemodulatorSetting()
    // =====================================================================

    public String getSimilarDemodulatorSetting() {
        // Builds a space-separated key from the same fields isDemodulatorSettingEqual compares,
        // but with the primary network type, so DVB-S and DVB-S2 channels with otherwise equal
        // fields give one key. Newlines in the demodulator data become | so the key stays on one
        // line.
        return getPrimaryNetworkType() + " " +
            m_longitude + " " +
            m_westLongitude + " " +
            m_diseqc + " " +
            m_inputRange + " " +
            m_polarization + " " +
            m_frequency + " " +
            m_physicalChannel + " " +
            m_demodulatorData.replace("\n", "|");
    }

    // =====================================================================
    // Method getSimilarDemodulatorSettingForFilename()
    // =====================================================================

    public String getSimilarDemodulatorSettingForFilename() {
        // Returns the key from getSimilarDemodulatorSetting after Formatter.formatFilename.
        return Formatter.formatFilename(getSimilarDemodulatorSetting());
    }

    // =====================================================================
    // Method isDemodulatorSettingEqual()
    // =====================================================================

    public boolean isDemodulatorSettingEqual(Channel channel) {

        // Compares the exact first network type plus frequency, physical channel, polarization,
        // longitude, direction, input range, DiSEqC and demodulator data. Modulation, symbol rate,
        // bandwidth, oscillators and angles are skipped, so channels differing only in symbol rate
        // are equal here.
        if (!getNetworkType().equals(channel.getNetworkType()) ||
            m_frequency != channel.m_frequency ||
            m_physicalChannel != channel.m_physicalChannel ||
            !m_polarization.equals(channel.m_polarization) ||
            m_longitude != channel.m_longitude ||
            m_westLongitude != channel.m_westLongitude ||
            !m_inputRange.equals(channel.m_inputRange) ||
            !m_diseqc.equals(channel.m_diseqc) ||
            !m_demodulatorData.equals(channel.m_demodulatorData)) {

            return false;
        }
        return true;
    }

    // =====================================================================
    // Method isDemodulatorSettingInputSimilar()
    // =====================================================================

    public boolean isDemodulatorSettingInputSimilar(Channel channel) {

        // Compares nearly every tuning value, including oscillators, angles, DiSEqC wait, network
        // and stream ids and character set, but the network type only by primary type; FEC inner,
        // demodulator name and source id are not compared.
        if (!getPrimaryNetworkType().equals(channel.getPrimaryNetworkType()) ||
            m_frequency != channel.m_frequency ||
            !m_modulation.equals(channel.m_modulation) ||
            m_symbolRate != channel.m_symbolRate ||
            m_physicalChannel != channel.m_physicalChannel ||
            m_bandwidth != channel.m_bandwidth ||
            !m_polarization.equals(channel.m_polarization) ||
            m_lowOscillator != channel.m_lowOscillator ||
            m_highOscillator != channel.m_highOscillator ||
            m_lnbSwitch != channel.m_lnbSwitch ||
            m_longitude != channel.m_longitude ||
            m_westLongitude != channel.m_westLongitude ||
            m_azimuth != channel.m_azimuth ||
            m_elevation != channel.m_elevation ||
            !m_inputRange.equals(channel.m_inputRange) ||
            !m_pilot.equals(channel.m_pilot) ||
            !m_rollOff.equals(channel.m_rollOff) ||
            !m_diseqc.equals(channel.m_diseqc) ||
            m_waitDiseqc != channel.m_waitDiseqc ||
            !m_demodulatorData.equals(channel.m_demodulatorData) ||
            m_originalNetworkId != channel.m_originalNetworkId ||
            m_transportStreamId != channel.m_transportStreamId ||
            !m_characterSet.equals(channel.m_characterSet) ) {

            return false;
        }
        return true;
    }

    // =====================================================================
    // Method getSimilarSetting()
    // =====================================================================

    public String getSimilarSetting() {
        // The getSimilarDemodulatorSetting key with the program id appended, so two programs with
        // equal tuning values give different keys.
        return getPrimaryNetworkType() + " " +
            m_longitude + " " +
            m_westLongitude + " " +
            m_diseqc + " " +
            m_inputRange + " " +
            m_polarization + " " +
            m_frequency + " " +
            m_physicalChannel + " " +
            m_demodulatorData.replace("\n", "|") + " " +
            m_programId;
    }

    // =====================================================================
    // Setters
    // =====================================================================

    public void setAccess(int access) {
        m_access = access;
    }

    // =====================================================================
    // Getters
    // =====================================================================

    public int getAccess() {
        return m_access;
    }

    /**
     * ACCESS_UNKNOWN and any other value give Unknown.
     */
    public static String getAccessString(int access) {
        switch (access) {
            case ACCESS_FTA: return "FTA";
            case ACCESS_CA:  return "CA";
        }
        return "Unknown";
    }

    public String getAccessString() {
        return getAccessString(m_access);
    }

    /**
     * Returns the live Vector; emptying it breaks getNetworkType.
     */
    public Vector<String> getNetworkTypes() {
        return m_networkTypes;
    }

    /**
     * A new HashSet, so duplicates collapse and list order is lost.
     */
    public Set<String> getNetworkTypesSet() {
        // Return a set
        Set<String> networkTypes = new HashSet<String>();
        networkTypes.addAll(m_networkTypes);
        return networkTypes;
    }

    /**
     * Joins every type with a comma and space: [DVB-S, DVB-S2] gives "DVB-S, DVB-S2". An empty
     * list makes firstElement throw NoSuchElementException.
     */
    public String getNetworkTypesString() {
        String s = m_networkTypes.firstElement();
        for (int i = 1; i < m_networkTypes.size(); i++)
            s += ", " + m_networkTypes.get(i);
        return s;
    }

    /**
     * The first element is the network type used by every isXxx test, the comparisons and
     * replaceKeywords.
     */
    public String getNetworkType() {
        return m_networkTypes.firstElement();
    }

    /**
     * Leaves exactly one type, so hasSubs becomes false; getSubChannels uses this on each copy.
     */
    public void setNetworkType(String networkType) {
        m_networkTypes.clear();
        m_networkTypes.add(networkType);
    }

    /**
     * Copies the collection's elements in its iteration order; the first becomes the channel's
     * network type.
     */
    public void setNetworkTypes(Collection<String> networkTypes) {
        m_networkTypes.clear();
        m_networkTypes.addAll(networkTypes);
    }

    public String getModulation() {
        return m_modulation;
    }

    public void setModulation(String modulation) {
        m_modulation = modulation;
    }

    public int getSymbolRate() {
        return m_symbolRate;
    }

    public void setSymbolRate(int symbolRate) {
        m_symbolRate = symbolRate;
    }

    public String getFecInner() {
        return m_fecInner;
    }

    public void setFecInner(String fec) {
        m_fecInner = fec;
    }

    public int getPhysicalChannel() {
        return m_physicalChannel;
    }

    public void setPhysicalChannel(int physicalChannel) {
        m_physicalChannel = physicalChannel;
    }

    /**
     * Exact string equality, so "H" and "h" differ.
     */
    public boolean isPolarizationEqual(Channel channel) {
        return getPolarization().equals(channel.getPolarization());
    }

    public String getPolarization() {
        return m_polarization;
    }

    public void setPolarization(String polarization) {
        m_polarization = polarization;
    }

    public int getHighOscillator() {
        return m_highOscillator;
    }

    public void setHighOscillator(int oscillator) {
        m_highOscillator = oscillator;
    }

    public int getLowOscillator() {
        return m_lowOscillator;
    }

    public void setLowOscillator(int oscillator) {
        m_lowOscillator = oscillator;
    }

    public int getLnbSwitch() {
        return m_lnbSwitch;
    }

    public void setLnbSwitch(int lnbSwitch) {
        m_lnbSwitch = lnbSwitch;
    }

    public double getLongitude() {
        return m_longitude;
    }

    /**
     * Returns a signed longitude, east positive and west negative, or negative infinity when
     * isLongitudeValid fails: 30.0 with m_westLongitude 1 gives -30.0.
     */
    public double getLongitudeAndDirection() {

        if (!isLongitudeValid())
            return Double.NEGATIVE_INFINITY;

        // Any direction other than 0 negates, so direction values other than 0 and 1 are taken as
        // west.
        return (getWestLongitude() == 0) ? getLongitude() : getLongitude() * -1;
    }

    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }

    public int getWestLongitude() {
        return m_westLongitude;
    }

    /**
     * -2 and any value other than 0 and 1 give Unknown.
     */
    public String getLongitudeDirection() {
        switch (m_westLongitude) {
            case 0:  return "EAST";
            case 1:  return "WEST";
        }
        return "Unknown";
    }

    /**
     * Compared case-insensitively; any other text leaves the direction unchanged and returns
     * false.
     */
    public boolean setLongitudeDirection(String direction) {

        if (direction.equalsIgnoreCase("EAST"))
            m_westLongitude = 0;
        else if (direction.equalsIgnoreCase("WEST"))
            m_westLongitude = 1;
        else
            return false;
        return true;
    }

    /**
     * A longitude of -1.5 counts as set, as only -2.0 and below are treated as unset.
     */
    public boolean isLongitudeValid() {
        return (getLongitude() > -2.0 && getWestLongitude() > -2);
    }

    public double getAzimuth() {
        return m_azimuth;
    }

    public void setAzimuth(double azimuth) {
        m_azimuth = azimuth;
    }

    public double getElevation() {
        return m_elevation;
    }

    public void setElevation(double elevation) {
        m_elevation = elevation;
    }

    public String getInputRange() {
        return m_inputRange;
    }

    public void setInputRange(String inputRange) {
        m_inputRange = inputRange;
    }

    public String getPilot() {
        return m_pilot;
    }

    public String getRollOff() {
        return m_rollOff;
    }

    public String getDiseqc() {
        return m_diseqc;
    }

    public void setDiseqc(String diseqc) {
        m_diseqc = diseqc;
    }

    public int getWaitDiseqc() {
        return m_waitDiseqc;
    }

    /**
     * Gives 0 for a channel that is not DVB-S and has no set longitude; otherwise the channel's
     * own wait if above -2, else the first set wait among the default channels, most specific
     * first, else WAIT_DISEQC.
     */
    public int getWaitDiseqcReal() {

        // WaitDiseqc default
        if (!isDvbS() && (m_longitude <= -2.0 || m_westLongitude <= -2))
            return 0;

        // A DVB-S channel, or one with a set longitude, uses its own wait whenever it is above -2.
        if (m_waitDiseqc > -2)
            return m_waitDiseqc;

        // Defaults are looked up only when the channel has no own wait.
        DataStore dataStore = DataStore.getInstance();

        Channel defaultChannelAny                     = dataStore.getDefaultChannel();
        Channel defaultChannelSpecific                = dataStore.getDefaultChannelSpecificNetworkTypeAnyLongitude(this);
        Channel defaultChannelAnySpecificLongitude    = null;
        Channel defaultChannelSpecificSpecificNetwork = null;
        // The longitude-specific defaults are fetched only when this channel's longitude and
        // direction are set; otherwise both stay null and are skipped below.
        if (m_longitude > -2.0 && m_westLongitude > -2) {
            defaultChannelAnySpecificLongitude    = dataStore.getDefaultChannelAnyNetworkTypeSpecificLongitude(this);
            defaultChannelSpecificSpecificNetwork = dataStore.getDefaultChannelSpecificNetworkTypeSpecificLongitude(this);
        }

        // Network type and longitude first, then any type at this longitude, then this type at any
        // longitude, then the global default; with only the global default set to 30000, a DVB-S
        // channel without its own wait gets 30000.
        if (defaultChannelSpecificSpecificNetwork != null && defaultChannelSpecificSpecificNetwork.m_waitDiseqc > -2)
            return defaultChannelSpecificSpecificNetwork.m_waitDiseqc;

        if (defaultChannelAnySpecificLongitude != null && defaultChannelAnySpecificLongitude.m_waitDiseqc > -2)
            return defaultChannelAnySpecificLongitude.m_waitDiseqc;

        if (defaultChannelSpecific != null && defaultChannelSpecific.m_waitDiseqc > -2)
            return defaultChannelSpecific.m_waitDiseqc;

        if (defaultChannelAny != null && defaultChannelAny.m_waitDiseqc > -2)
            return defaultChannelAny.m_waitDiseqc;

        // Reached when neither the channel nor any default has a wait above -2.
        return Channel.WAIT_DISEQC;
    }

    public int getWaitChangeDemodulatorSetting() {
        // With the WAIT_DISEQC fallback this gives 60000 + 65000 = 125000; a non-DVB-S channel
        // without longitude gives 0 + 65000.
        return getWaitDiseqcReal() + 65000; // Add 65 seconds
    }

    public void setWaitDiseqc(int waitDiseqc) {
        m_waitDiseqc = waitDiseqc;
    }

    public int getOriginalNetworkId() {
        return m_originalNetworkId;
    }

    public void setOriginalNetworkId(int id) {
        m_originalNetworkId = id;
    }

    public int getTransportStreamId() {
        return m_transportStreamId;
    }

    public void setTransportStreamId(int id) {
        m_transportStreamId = id;
    }

    public int getSourceId() {
        return m_sourceId;
    }

    public void setSourceId(int id) {
        m_sourceId = id;
    }

    public String getCharacterSet() {
        return m_characterSet;
    }

    public void setEpgScan(boolean scan) {
        m_bEpgScan = scan;
    }

    public boolean isEpgScan() {
        return m_bEpgScan;
    }

    /**
     * Any child name, even one the DataStore cannot resolve, makes this true.
     */
    public boolean hasChildren() {
        return !m_childs.isEmpty();
    }

    /**
     * True when there is more than one network type, each of which getSubChannels turns into its
     * own copy.
     */
    public boolean hasSubs() {
        return m_networkTypes.size() > 1;
    }

    /**
     * True for either kind of group, children or several network types.
     */
    public boolean hasMembers() {
        return (hasChildren() || hasSubs());
    }

    /**
     * Joins child names with a comma and space and no trailing separator; an empty list gives an
     * empty string.
     */
    public String getChildNamesString() {
        String result = "";
        Iterator<String> it = m_childs.iterator();
        while (it.hasNext()) {
            result += it.next();
            if (it.hasNext())
                result += ", ";
        }
        return result;
    }

    /**
     * Resolves each child name through DataStore.getChannel, expanding a child with several
     * network types into one copy per type. A name the store cannot resolve adds null to the
     * result.
     */
    public Vector<Channel> getChildChannels() {

        DataStore dataStore = DataStore.getInstance();

        Vector<Channel> channels = new Vector<Channel>();
        for (int i = 0; i < m_childs.size(); i++) {
            // Children are looked up by name, so renaming a channel needs updateChannelGroup on
            // every group that lists it.
            Channel channel = dataStore.getChannel(m_childs.get(i));
            if (channel != null && channel.hasSubs())
                channels.addAll(channel.getSubChannels());
            else
                channels.add(channel);
        }
        return channels;
    }

    /**
     * Returns the live Vector.
     */
    public Vector<String> getChilds() {
        return m_childs;
    }

    /**
     * Stores the caller's Vector itself, so later changes by the caller show here.
     */
    public void setChilds(Vector<String> childs) {
        m_childs = childs;
    }

    /**
     * Renames every matching child entry in place, keeping its position: [A, B, A] with A renamed
     * to C becomes [C, B, C].
     */
    public void updateChannelGroup(String oldChannelName, String newChannelName) {

        if (!hasChildren())
            return;

        for (int i = 0; i < m_childs.size(); i++) {
            // Exact string comparison, so a child listed under different letter case is not
            // renamed.
            if (m_childs.get(i).equals(oldChannelName)) {
                m_childs.remove(i);
                m_childs.add(i, newChannelName);
            }
        }
    }

    /**
     * One copy of this channel per network type, each with a single type, in list order; a channel
     * with one type gives a list of one copy.
     */
    public Vector<Channel> getSubChannels() {

        Vector<Channel> channels = new Vector<Channel>();

        Iterator<String> it = m_networkTypes.iterator();
        while (it.hasNext()) {
            // The copy constructor gives each sub channel fresh lists, so changing one sub channel
            // does not change this channel.
            Channel channel = new Channel(getName(), this);
            channel.setNetworkType(it.next());
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Children take precedence: a channel with child names returns them even when it also has
     * several network types.
     */
    public Vector<Channel> getMemberChannels() {
        return (hasChildren() ? getChildChannels() : getSubChannels());
    }

    public int getTeletextPid() {
        return m_teletextPid;
    }
    public void setTeletextPid(int pid) {
        m_teletextPid = pid;
    }

    public int getTeletextSubtitlePage() {
        return m_teletextSubtitlePage;
    }
    public void setTeletextSubtitlePage(int page) {
        m_teletextSubtitlePage = page;
    }

    public int getPmtPid() {
        return m_pmtPid;
    }
    public void setPmtPid(int pid) {
        m_pmtPid = pid;
    }

    public int getPcrPid() {
        return m_pcrPid;
    }
    public void setPcrPid(int pid) {
        m_pcrPid = pid;
    }

    /**
     * Keeps PAT building only for program id or full TS mode, or for custom PIDs when both a
     * program id and a PMT PID are set, as the buildpat(...) text in replaceKeywords carries both.
     * Custom PIDs with program id 3 and PMT PID 256 keep true; with PMT PID -1 it becomes false.
     */
    public void setBuildPat(boolean bBuildPat) {
        // Selection, program id and PMT PID must be set before this call, as later changes to them
        // do not re-evaluate the flag.
        m_bBuildPat = bBuildPat && ((m_selection == Channel.SELECT_PROGRAMID) ||
                                    (m_selection == Channel.SELECT_FULLTS) ||
                                    (m_selection == Channel.SELECT_CUSTOMPID && m_programId > -1 && m_pmtPid > -1));
    }
    public boolean isBuildPat() {
        return m_bBuildPat;
    }

    public void setIncludeVideoAudioSubtitleOnly(boolean bIncludeVideoAudioSubtitleOnly) {
        m_bIncludeVideoAudioSubtitleOnly = bIncludeVideoAudioSubtitleOnly;
    }
    public boolean isIncludeVideoAudioSubtitleOnly() {
        return m_bIncludeVideoAudioSubtitleOnly;
    }

    public void setTeletextRealTime(boolean bTeletextRealTime) {
        m_bTeletextRealTime = bTeletextRealTime;
    }
    public boolean isTeletextRealTime() {
        return m_bTeletextRealTime;
    }

    public void setPatchPmtVideo(boolean bPatchVideoPmt) {
        m_bPatchPmtVideo = bPatchVideoPmt;
    }
    public boolean isPatchPmtVideo() {
        return m_bPatchPmtVideo;
    }

    public void setVideoPmtType(int pmtType) {
        m_videoPmtType = pmtType;
    }
    /**
     * An explicit PMT type of 0 or more wins; otherwise the type is derived from the video codec,
     * and an unknown or unset codec gives 0.
     */
    public int getVideoPmtType() {

        if (m_videoPmtType > -1)
            return m_videoPmtType;

        // Default
        switch (m_videoType) {
            case Channel.TYPE_VIDEO_MPG:  return 2;   // Mpeg-2 Video
            case Channel.TYPE_VIDEO_H264: return 27;  // AVC (H.264/MPEG-4)
            case Channel.TYPE_VIDEO_AVS:  return 0x42;
            case Channel.TYPE_VIDEO_H265: return 0x24;
        }
        return 0;
    }

    public void setPatchPmtAudio(boolean bPatchPmtAudio) {
        m_bPatchPmtAudio = bPatchPmtAudio;
    }
    public boolean isPatchPmtAudio() {
        return m_bPatchPmtAudio;
    }

    public void setAudioPmtType(int pmtType) {
        m_audioPmtType = pmtType;
    }
    /**
     * Same scheme as getVideoPmtType for audio: explicit type first, then a default per codec,
     * else 0.
     */
    public int getAudioPmtType() {

        if (m_audioPmtType > -1)
            return m_audioPmtType;

        // Default
        switch (m_audioType) {
            case Channel.TYPE_AUDIO_MPG:   return 4;    // Mpeg-2 Audio
            case Channel.TYPE_AUDIO_AC3:   return 0x81; // AC3
            case Channel.TYPE_AUDIO_AAC:   return 15;   // AAC
            case Channel.TYPE_AUDIO_LATM:  return 17;   // AAC LATM
        }
        return 0;
    }

    // =====================================================================
    // Method setDemodulator()
    // =====================================================================

    public void setDemodulator(Channel channel) {

        m_demodulatorName = channel.m_demodulatorName;
        m_networkTypes.clear();
        m_networkTypes.addAll(channel.m_networkTypes);

        m_frequency       = channel.m_frequency;
        m_modulation      = channel.m_modulation;
        m_symbolRate      = channel.m_symbolRate;
        m_fecInner        = channel.m_fecInner;
        m_physicalChannel = channel.m_physicalChannel;
        m_bandwidth       = channel.m_bandwidth;

        m_polarization    = channel.m_polarization;
        m_lowOscillator   = channel.m_lowOscillator;
        m_highOscillator  = channel.m_highOscillator;
        m_lnbSwitch       = channel.m_lnbSwitch;

        m_longitude       = channel.m_longitude;
        m_westLongitude    = channel.m_westLongitude;
        m_azimuth        = channel.m_azimuth;
        m_elevation      = channel.m_elevation;
        m_inputRange       = channel.m_inputRange;
        m_pilot          = channel.m_pilot;
        m_rollOff        = channel.m_rollOff;
        m_diseqc         = channel.m_diseqc;
        m_waitDiseqc      = channel.m_waitDiseqc;
        m_demodulatorData = channel.m_demodulatorData;

        m_originalNetworkId = channel.m_originalNetworkId;
        m_transportStreamId = channel.m_transportStreamId;
        m_characterSet      = channel.m_characterSet;
    }

    // =====================================================================
    // Static method formatFilename
    // =====================================================================

    private static String formatFilename(String name) {
        // Trims, then replaces each character in badChars with the dash at the same index: "News:
        // 24/7" becomes "News- 24-7".
        name = name.trim();
        // The two arrays are paired by index, so they must keep the same length.
        char[]  badChars = {'\\', '/', ':', '*', '?', '"', '<' , '>', '|'};
        char[]  dashes = {'-', '-', '-', '-', '-', '-', '-', '-', '-' };
        for (int i = 0; i < badChars.length; i++)
            name = name.replace(badChars[i], dashes[i]);
        return name;
    }

    // =====================================================================
    // Static method getChannelLogoXml()
    // =====================================================================

    public static boolean getChannelLogoXml(Element    item,
                                            String     channelName,
                                            String     logoPath,
                                            String     imageWidth,
                                            String     show,
                                            boolean     bShowImage,
                                            boolean     bFoundImage) {

        // Looks for a non-empty, non-directory logo file named after the channel, trying gif, jpg
        // and png under logoPath, then gif, jpg, png and pn2 under http/images/channels, stopping
        // at the first hit. A hit sets image-file, image-width and show on item; a miss, or
        // bShowImage false, sets show to 0. Returns true on a hit, else the bFoundImage passed in.
        if (bShowImage) {
            // Channel logo
            File file = null;

            // logoPath is joined without a separator, so it needs its own trailing one.
            channelName = formatFilename(channelName);

            // Each later candidate is tried only while the current one is missing, a directory or
            // empty.
            file = new File(logoPath + channelName + ".gif");
            if (!file.exists() || file.isDirectory() || file.length() <= 0) {
                file = new File(logoPath + channelName + ".jpg");
            }
            if (!file.exists() || file.isDirectory() || file.length() <= 0) {
                file = new File(logoPath + channelName + ".png");
            }

            if (!file.exists() || file.isDirectory() || file.length() <= 0) {
                file = new File("http/images/channels/" + channelName + ".gif");
            }
            if (!file.exists() || file.isDirectory() || file.length() <= 0) {
                file = new File("http/images/channels/" + channelName + ".jpg");
            }
            if (!file.exists() || file.isDirectory() || file.length() <= 0) {
                file = new File("http/images/channels/" + channelName + ".png");
            }
            if (!file.exists() || file.isDirectory() || file.length() <= 0) {
                file = new File("http/images/channels/" + channelName + ".pn2");
            }
            // The same three checks decide the final result, so an empty file counts as not found.
            if (file.exists() && !file.isDirectory() && file.length() > 0) {
                bFoundImage = true;
                        
                // image-file always points under /images/channels/ with only the found file's
                // name, even when the file came from logoPath.
                item.setAttribute("image-file",  "/images/channels/" + file.getName());
                item.setAttribute("image-width", imageWidth);
                item.setAttribute("show",        show);
            }
            else
                item.setAttribute("show", "0");
        }
        else
            item.setAttribute("show", "0");

        return bFoundImage;
    }

    // =====================================================================
    // Method replaceKeywords()
    // =====================================================================

    public String replaceKeywords(String pattern) {
        // Same as the two-argument form with default channels enabled.
        return replaceKeywords(pattern, true);
    }

    /**
     * Substitutes $ keywords in passes: unset satellite values from default channels, then the
     * channel's own values, then user and demodulator data items, then PIDs, and last the
     * $patchpmt and $pid filter text. String.replace changes every occurrence and removes the
     * keyword, so the first pass to fill a keyword wins.
     */
    public String replaceKeywords(String pattern, boolean bUseDefaultChannels) {

        // Get default channels
        DataStore dataStore = DataStore.getInstance();

        // Four default channels from global to most specific; the two longitude-specific ones are
        // fetched only when this channel's longitude and direction are set.
        Channel defaultChannelAny                     = dataStore.getDefaultChannel();
        Channel defaultChannelSpecific                = dataStore.getDefaultChannelSpecificNetworkTypeAnyLongitude(this);
        Channel defaultChannelAnySpecificLongitude    = null;
        Channel defaultChannelSpecificSpecificNetwork = null;
        if (m_longitude > -2.0 && m_westLongitude > -2) {
            defaultChannelAnySpecificLongitude    = dataStore.getDefaultChannelAnyNetworkTypeSpecificLongitude(this);
            defaultChannelSpecificSpecificNetwork = dataStore.getDefaultChannelSpecificNetworkTypeSpecificLongitude(this);
        }

        // Settings from default channels
        if (bUseDefaultChannels && (isDvbS() || (m_longitude > -2.0 && m_westLongitude > -2))) {

            // Default values are used only when bUseDefaultChannels is true and the channel is
            // DVB-S or has a set longitude; other channels go straight to their own values,
            // including -2 markers. Oscillators are filled only while this channel's low
            // oscillator is unset.
            if (m_lowOscillator <= -2) {

                // The first default with a low oscillator above -2 supplies all three values; high
                // oscillator and LNB switch are taken from it when this channel's own are unset,
                // even if that default's are -2.
                if (defaultChannelSpecificSpecificNetwork != null && defaultChannelSpecificSpecificNetwork.m_lowOscillator > -2) {
                    pattern = pattern.replace("$lowosc", Integer.toString(defaultChannelSpecificSpecificNetwork.m_lowOscillator));

                    if (m_highOscillator <= -2)
                        pattern = pattern.replace("$highosc", Integer.toString(defaultChannelSpecificSpecificNetwork.m_highOscillator));

                    if (m_lnbSwitch <= -2)
                        pattern = pattern.replace("$lnbswitch", Integer.toString(defaultChannelSpecificSpecificNetwork.m_lnbSwitch));
                }
                else if (defaultChannelAnySpecificLongitude != null && defaultChannelAnySpecificLongitude.m_lowOscillator > -2) {
                    pattern = pattern.replace("$lowosc", Integer.toString(defaultChannelAnySpecificLongitude.m_lowOscillator));

                    if (m_highOscillator <= -2)
                        pattern = pattern.replace("$highosc", Integer.toString(defaultChannelAnySpecificLongitude.m_highOscillator));

                    if (m_lnbSwitch <= -2)
                        pattern = pattern.replace("$lnbswitch", Integer.toString(defaultChannelAnySpecificLongitude.m_lnbSwitch));
                }
                else if (defaultChannelSpecific != null && defaultChannelSpecific.m_lowOscillator > -2) {
                    pattern = pattern.replace("$lowosc", Integer.toString(defaultChannelSpecific.m_lowOscillator));

                    if (m_highOscillator <= -2)
                        pattern = pattern.replace("$highosc", Integer.toString(defaultChannelSpecific.m_highOscillator));

                    if (m_lnbSwitch <= -2)
                        pattern = pattern.replace("$lnbswitch", Integer.toString(defaultChannelSpecific.m_lnbSwitch));
                }
                else {
                    pattern = pattern.replace("$lowosc", Integer.toString(defaultChannelAny.m_lowOscillator));

                    if (m_highOscillator <= -2)
                        pattern = pattern.replace("$highosc", Integer.toString(defaultChannelAny.m_highOscillator));

                    if (m_lnbSwitch <= -2)
                        pattern = pattern.replace("$lnbswitch", Integer.toString(defaultChannelAny.m_lnbSwitch));
                }
            }

            // Azimuth follows the same most-specific-first order; the last branch writes the
            // global default's value whatever it is.
            if (m_azimuth <= -2.0) {

                if (defaultChannelSpecificSpecificNetwork != null && defaultChannelSpecificSpecificNetwork.m_azimuth > -2.0) {
                    pattern = pattern.replace("$azimuth", Double.toString(defaultChannelSpecificSpecificNetwork.m_azimuth));
                }
                else if (defaultChannelAnySpecificLongitude != null && defaultChannelAnySpecificLongitude.m_azimuth > -2.0) {
                    pattern = pattern.replace("$azimuth", Double.toString(defaultChannelAnySpecificLongitude.m_azimuth));
                }
                else if (defaultChannelSpecific != null && defaultChannelSpecific.m_azimuth > -2.0) {
                    pattern = pattern.replace("$azimuth", Double.toString(defaultChannelSpecific.m_azimuth));
                }
                else {
                    pattern = pattern.replace("$azimuth", Double.toString(defaultChannelAny.m_azimuth));
                }
            }

            if (m_elevation <= -2.0) {

                if (defaultChannelSpecificSpecificNetwork != null && defaultChannelSpecificSpecificNetwork.m_elevation > -2.0) {
                    pattern = pattern.replace("$elevation", Double.toString(defaultChannelSpecificSpecificNetwork.m_elevation));
                }
                else if (defaultChannelAnySpecificLongitude != null && defaultChannelAnySpecificLongitude.m_elevation > -2.0) {
                    pattern = pattern.replace("$elevation", Double.toString(defaultChannelAnySpecificLongitude.m_elevation));
                }
                else if (defaultChannelSpecific != null && defaultChannelSpecific.m_elevation > -2.0) {
                    pattern = pattern.replace("$elevation", Double.toString(defaultChannelSpecific.m_elevation));
                }
                else {
                    pattern = pattern.replace("$elevation", Double.toString(defaultChannelAny.m_elevation));
                }
            }

            // Input range counts as unset when empty, and defaults are likewise skipped when their
            // input range is empty.
            if (m_inputRange.isEmpty()) {

                if (defaultChannelSpecificSpecificNetwork != null && !defaultChannelSpecificSpecificNetwork.m_inputRange.isEmpty()) {
                    pattern = pattern.replace("$inputrange", defaultChannelSpecificSpecificNetwork.m_inputRange);
                }
                else if (defaultChannelAnySpecificLongitude != null && !defaultChannelAnySpecificLongitude.m_inputRange.isEmpty()) {
                    pattern = pattern.replace("$inputrange", defaultChannelAnySpecificLongitude.m_inputRange);
                }
                else if (defaultChannelSpecific != null && !defaultChannelSpecific.m_inputRange.isEmpty()) {
                    pattern = pattern.replace("$inputrange", defaultChannelSpecific.m_inputRange);
                }
                else {
                    pattern = pattern.replace("$inputrange", defaultChannelAny.m_inputRange);
                }
            }

            if (m_diseqc.isEmpty()) {

                if (defaultChannelSpecificSpecificNetwork != null && !defaultChannelSpecificSpecificNetwork.m_diseqc.isEmpty()) {
                    pattern = pattern.replace("$diseqc", defaultChannelSpecificSpecificNetwork.m_diseqc);
                }
                if (defaultChannelAnySpecificLongitude != null && !defaultChannelAnySpecificLongitude.m_diseqc.isEmpty()) {
                    pattern = pattern.replace("$diseqc", defaultChannelAnySpecificLongitude.m_diseqc);
                }
                if (defaultChannelSpecific != null && !defaultChannelSpecific.m_diseqc.isEmpty()) {
                    pattern = pattern.replace("$diseqc", defaultChannelSpecific.m_diseqc);
                }
                else {
                    pattern = pattern.replace("$diseqc", defaultChannelAny.m_diseqc);
                }
            }

            // Same order as getWaitDiseqcReal, but the last branch writes the global default's
            // value as it is, with no WAIT_DISEQC fallback.
            if (m_waitDiseqc <= -2) {

                if (defaultChannelSpecificSpecificNetwork != null && defaultChannelSpecificSpecificNetwork.m_waitDiseqc > -2) {
                    pattern = pattern.replace("$waitdiseqc", Integer.toString(defaultChannelSpecificSpecificNetwork.m_waitDiseqc));
                }
                else if (defaultChannelAnySpecificLongitude != null && defaultChannelAnySpecificLongitude.m_waitDiseqc > -2) {
                    pattern = pattern.replace("$waitdiseqc", Integer.toString(defaultChannelAnySpecificLongitude.m_waitDiseqc));
                }
                else if (defaultChannelSpecific != null && defaultChannelSpecific.m_waitDiseqc > -2) {
                    pattern = pattern.replace("$waitdiseqc", Integer.toString(defaultChannelSpecific.m_waitDiseqc));
                }
                else {
                    pattern = pattern.replace("$waitdiseqc", Integer.toString(defaultChannelAny.m_waitDiseqc));
                }
            }
        }

        // Settings from channel
        pattern = pattern.replace("$lowosc",          Integer.toString(getLowOscillator()));
        // Keywords still present after the default pass take this channel's own values, so unset
        // fields appear as -2, -2.0 or empty text.
        pattern = pattern.replace("$highosc",         Integer.toString(getHighOscillator()));
        pattern = pattern.replace("$lnbswitch",       Integer.toString(getLnbSwitch()));
        pattern = pattern.replace("$azimuth",         Double.toString(getAzimuth()));
        pattern = pattern.replace("$elevation",       Double.toString(getElevation()));
        pattern = pattern.replace("$inputrange",      getInputRange());
        pattern = pattern.replace("$diseqc",          getDiseqc());
        pattern = pattern.replace("$waitdiseqc",      Integer.toString(getWaitDiseqc()));
        // $accessS1 gets FTA, CA or Unknown, and $networktypeS1 the first network type as stored,
        // not its primary type.
        pattern = pattern.replace("$accessS1",        getAccessString());
        pattern = pattern.replace("$networktypeS1",   getNetworkType());
        pattern = pattern.replace("$frequency",       Integer.toString(getFrequency()));
        pattern = pattern.replace("$modulation",      getModulation());
        pattern = pattern.replace("$symbolrate",      Integer.toString(getSymbolRate()));
        pattern = pattern.replace("$physicalchannel", Integer.toString(getPhysicalChannel()));
        pattern = pattern.replace("$bandwidth",       Integer.toString(getBandwidth()));
        pattern = pattern.replace("$polarization",    getPolarization());
        pattern = pattern.replace("$longitude",       Double.toString(getLongitude()));
        pattern = pattern.replace("$westlongitude",   Integer.toString(getWestLongitude()));
        pattern = pattern.replace("$dirlongitude",    getLongitudeDirection());
        pattern = pattern.replace("$pilot",           getPilot());
        pattern = pattern.replace("$rolloff",         getRollOff());
        pattern = pattern.replace("$fec",             getFecInner());
        pattern = pattern.replace("$charset",         getCharacterSet());
        pattern = pattern.replace("$progid",          Integer.toString(getProgramId()));
        // $scheduleport is filled with the program id as well.
        pattern = pattern.replace("$scheduleport",    Integer.toString(getProgramId()));
        pattern = pattern.replace("$channelname",     getName());
        pattern = pattern.replace("$encUtf8UrlChannelname", Formatter.encodeURL_UTF8(getName()));
        // An unset number appears as -1.
        pattern = pattern.replace("$channelnumber",   Integer.toString(getNumber()));

        // User data from channel
        String userData;
        String userDatas[];

        userData = getUserData();
        // Item i fills $userdata with a two-digit index for the first nine: items 1 to 9 map to
        // $userdata01 to $userdata09, item 10 to $userdata10. The channel's own items run first,
        // so a default only fills indexes still left.
        if (!userData.isEmpty()) {
            userDatas = DVScheduler.getArray(userData);
            for (int i = 0; i < userDatas.length; i++)
                pattern = pattern.replace("$userdata" + ((i < 9) ? "0" : "") + (i + 1), userDatas[i]);
        }

        // User data from specific channel
        if (defaultChannelSpecificSpecificNetwork != null && !(userData = defaultChannelSpecificSpecificNetwork.getUserData()).isEmpty()) {
            // The user and demodulator data passes run regardless of bUseDefaultChannels; the
            // assignment inside each condition reuses userData for the next default, most specific
            // first.
            userDatas = DVScheduler.getArray(userData);
            for (int i = 0; i < userDatas.length; i++)
                pattern = pattern.replace("$userdata" + ((i < 9) ? "0" : "") + (i + 1), userDatas[i]);
        }

        // User data from any channel
        if (defaultChannelAnySpecificLongitude != null && !(userData = defaultChannelAnySpecificLongitude.getUserData()).isEmpty()) {
            userDatas = DVScheduler.getArray(userData);
            for (int i = 0; i < userDatas.length; i++)
                pattern = pattern.replace("$userdata" + ((i < 9) ? "0" : "") + (i + 1), userDatas[i]);
        }

        // User data from default channel for specific network
        if (defaultChannelSpecific != null && !(userData = defaultChannelSpecific.getUserData()).isEmpty()) {
            userDatas = DVScheduler.getArray(userData);
            for (int i = 0; i < userDatas.length; i++)
                pattern = pattern.replace("$userdata" + ((i < 9) ? "0" : "") + (i + 1), userDatas[i]);
        }

        // User data from default channel for any network
        if (!(userData = defaultChannelAny.getUserData()).isEmpty()) {
            userDatas = DVScheduler.getArray(userData);
            for (int i = 0; i < userDatas.length; i++)
                pattern = pattern.replace("$userdata" + ((i < 9) ? "0" : "") + (i + 1), userDatas[i]);
        }

        // Demodulator data from channel
        String demodulatorData;
        String demodulatorDatas[];

        demodulatorData = getDemodulatorData();
        if (!demodulatorData.isEmpty()) {
            // Same numbering as user data, with $demodulatordata01 upward, and the channel's own
            // items again taking precedence over defaults.
            demodulatorDatas = DVScheduler.getArray(demodulatorData);
            for (int i = 0; i < demodulatorDatas.length; i++)
                pattern = pattern.replace("$demodulatordata" + ((i < 9) ? "0" : "") + (i + 1), demodulatorDatas[i]);
        }

        // Demodulator data from specific channel
        if (defaultChannelSpecificSpecificNetwork != null && !(demodulatorData = defaultChannelSpecificSpecificNetwork.getDemodulatorData()).isEmpty()) {
            demodulatorDatas = DVScheduler.getArray(demodulatorData);
            for (int i = 0; i < demodulatorDatas.length; i++)
                pattern = pattern.replace("$demodulatordata" + ((i < 9) ? "0" : "") + (i + 1), demodulatorDatas[i]);
        }

        // Demodulator data from any channel
        if (defaultChannelAnySpecificLongitude != null && !(demodulatorData = defaultChannelAnySpecificLongitude.getDemodulatorData()).isEmpty()) {
            demodulatorDatas = DVScheduler.getArray(demodulatorData);
            for (int i = 0; i < demodulatorDatas.length; i++)
                pattern = pattern.replace("$demodulatordata" + ((i < 9) ? "0" : "") + (i + 1), demodulatorDatas[i]);
        }

        // Demodulator data from default channel for specific network
        if (defaultChannelSpecific != null && !(demodulatorData = defaultChannelSpecific.getDemodulatorData()).isEmpty()) {
            demodulatorDatas = DVScheduler.getArray(demodulatorData);
            for (int i = 0; i < demodulatorDatas.length; i++)
                pattern = pattern.replace("$demodulatordata" + ((i < 9) ? "0" : "") + (i + 1), demodulatorDatas[i]);
        }

        // Demodulator data from default channel for any network
        if (!(demodulatorData = defaultChannelAny.getDemodulatorData()).isEmpty()) {
            demodulatorDatas = DVScheduler.getArray(demodulatorData);
            for (int i = 0; i < demodulatorDatas.length; i++)
                pattern = pattern.replace("$demodulatordata" + ((i < 9) ? "0" : "") + (i + 1), demodulatorDatas[i]);
        }

        // Settings from channel
        pattern = pattern.replace("$videopid", Integer.toString(getVideoPid()));
        pattern = pattern.replace("$audiopid", Integer.toString(getAudioPid()));
        // Audio type as number and as label: TYPE_AUDIO_AC3 gives 2 and AC3.
        pattern = pattern.replace("$audiotypen01", Integer.toString(getAudioType()));
        pattern = pattern.replace("$audiotypex01", getAudioTypeStr());
        pattern = pattern.replace("$teletextsub", Integer.toString(getTeletextPid()));
        pattern = pattern.replace("$teletextpagesub", Integer.toString(getTeletextSubtitlePage()));
        // -realtime when set, otherwise the keyword is removed.
        pattern = pattern.replace("$teletextrealtime", isTeletextRealTime()?"-realtime":"");
        pattern = pattern.replace("$pmtpid", Integer.toString(getPmtPid()));
        pattern = pattern.replace("$pcrpid", Integer.toString(getPcrPid()));
        // With PAT building on, program 5 and PMT PID 256 give buildpat(5,256); otherwise the
        // keyword is removed.
        pattern = pattern.replace("$buildpat", isBuildPat()?"buildpat(" + getProgramId() + "," + getPmtPid() + ")":"");

        // $otherpid01 upward take other PIDs by list position, with the same two-digit index rule
        // as user data.
        for (int i = 0; i < getOtherPidSize(); i++)
            pattern = pattern.replace("$otherpid" + ((i < 9) ? "0" : "") + (i + 1), Integer.toString(getOtherPid(i)));

        // Stays empty in full TS mode, so $pid is removed there.
        String pid = "";

        // Handle data according to selection
        switch (getSelection()) {
            // Each case also resolves $patchpmt, so no mode leaves it in the pattern.
            case Channel.SELECT_PROGRAMID: {
                    // Builds progid(id[,vas][,changecontinue],include(pcr)[,exclude(list)]):
                    // program 5 with disabled PIDs 300 and 301 gives
                    // progid(5,include(pcr),exclude(300,301)).
                    String progid = "progid(" + getProgramId();
                    if (isIncludeVideoAudioSubtitleOnly())
                        progid += ",vas";

                    // Reads the Capture.changeContinue property on every call with No as default;
                    // only the exact text Yes adds the option.
                    if (DataStore.getInstance().getProperty("Capture.changeContinue", "No").equals("Yes"))
                        progid += ",changecontinue";

                    // The PCR is always included in program id mode.
                    progid += ",include(pcr)";

                    // Without disabled PIDs nothing is excluded and $patchpmt is removed.
                    if (getDisabledPidSize() > 0) {
                        progid += ",exclude(" + getDisabledPidString(false) + ")";

                        // Each disabled PID is patched to type 0: PMT PID 256 with disabled 300
                        // gives patchpmt(256,pt(300,0)).
                        String patchpmt = "patchpmt(" + getPmtPid();
                        for (int i = 0; i < m_disabledPIDs.size(); i++)
                            patchpmt += ",pt(" + m_disabledPIDs.get(i) + ",0)";
                        pattern = pattern.replace("$patchpmt", patchpmt + ")");
                    }
                    else
                        pattern = pattern.replace("$patchpmt", "");

                    pid = progid + ")";
                }
                break;
            // Full TS and any selection outside the three codes leave pid empty and remove
            // $patchpmt.
            case Channel.SELECT_FULLTS:
            default:
                pattern = pattern.replace("$patchpmt", "");
                break;
            case Channel.SELECT_CUSTOMPID: {
                    // With video 100, audio 101, PCR 100 and no others this gives
                    // pid(100,101,pcr(100)), the first two in HashSet order.
                    pid = "pid(" +
                    getCustomPidString(false) +
                    ",pcr(" + getPcrPid() + ")" + ")";

                    // $ttxsub and $ttxpagesub are filled only in custom PID mode; in the other
                    // modes they stay in the pattern.
                    pattern = pattern.replace("$ttxsub", Integer.toString(getTeletextPid()));
                    pattern = pattern.replace("$ttxpagesub", Integer.toString(getTeletextSubtitlePage()));

                    // patchpmt is built when a video or audio patch is requested or a PID is
                    // disabled: PMT PID 256 and a patched MPG video on PID 100 with no PMT type
                    // set give patchpmt(256,pt(100,2)).
                    if (!isPatchPmtVideo() && !isPatchPmtAudio() && getDisabledPidSize() <= 0)
                        pattern = pattern.replace("$patchpmt", "");
                    else {
                        String patchpmt = "patchpmt(" + getPmtPid();
                        if (isPatchPmtVideo())
                            patchpmt += ",pt(" + getVideoPid() + "," + getVideoPmtType() + ")";
                        if (isPatchPmtAudio())
                            patchpmt += ",pt(" + getAudioPid() + "," + getAudioPmtType() + ")";
                        for (int i = 0; i < m_disabledPIDs.size(); i++)
                            patchpmt += ",pt(" + m_disabledPIDs.get(i) + ",0)";

                        pattern = pattern.replace("$patchpmt", patchpmt + ")");
                    }
                }
                break;
        }

        // Replaced last with the filter built above; in full TS mode the keyword is removed.
        pattern = pattern.replace("$pid", pid);

        return pattern;
    }

    // =====================================================================
    // Static method getDvbSBandFromFrequency()
    // =====================================================================

    public static String getDvbSBandFromFrequency(int frequency) {

        // Starts empty, but every branch below assigns one of the four labels.
        String band = "";

        // The bounds are exclusive upper limits: 11700000 and exactly 7000000 are both Ku-band,
        // and 20000000 falls to Ka-band.
        if (frequency < 3000000)
            band = BAND_S;
        else if (frequency < 7000000)
            band = BAND_C;
        else if (frequency < 15500000)
            band = BAND_KU;
        else
            band = BAND_KA;

        return band;
    }

    public String getDvbSBandFromFrequency() {
        return getDvbSBandFromFrequency(getFrequency());
    }

    // =====================================================================
    // Static method getDvbSBandFromOscillatorFrequency()
    // =====================================================================

    public static String getDvbSBandFromOscillatorFrequency(int frequency) {

        String band = "";

        // Same ranges except that S-band ends at 4000000 instead of 3000000, so 3500000 is S-band
        // here but C-band by transponder frequency.
        if (frequency < 4000000)
            band = BAND_S;
        else if (frequency < 7000000)
            band = BAND_C;
        else if (frequency < 15500000)
            band = BAND_KU;
        else
            band = BAND_KA;

        return band;
    }

    public String getDvbSBandFromOscillatorFrequency() {
        // Uses the low oscillator; an unset -2 falls below 4000000 and gives S-band.
        return getDvbSBandFromOscillatorFrequency(getLowOscillator());
    }

    // =====================================================================
    // Network type
    // =====================================================================

    public static boolean isSimilarNetworkType(String similarTo, String networkType) {
        // Prefix test of networkType against similarTo: isSimilarNetworkType("DVB-S", "DVB-S2") is
        // true but the reverse is false.
        return networkType.startsWith(similarTo);
    }

    public static boolean isAtsc(String networkType) {
        return isSimilarNetworkType(NETWORK_TYPE_ATSC, networkType);
    }

    public static boolean isQam(String networkType) {
        return isSimilarNetworkType(NETWORK_TYPE_QAM, networkType);
    }

    public static boolean isDvbC(String networkType) {
        return isSimilarNetworkType(NETWORK_TYPE_DVBC, networkType);
    }

    public static boolean isDvbS(String networkType) {
        return isSimilarNetworkType(NETWORK_TYPE_DVBS, networkType);
    }

    public static boolean isDvbT(String networkType) {
        return isSimilarNetworkType(NETWORK_TYPE_DVBT, networkType);
    }

    /**
     * True for any type starting with one of the five built-in names.
     */
    public static boolean isBuiltInNetworkType(String networkType) {

        if (Channel.isAtsc(networkType) ||
            Channel.isQam(networkType) ||
            Channel.isDvbC(networkType) ||
            Channel.isDvbS(networkType) ||
            Channel.isDvbT(networkType))
            return true;
        return false;
    }

    public static String getPrimaryNetworkType(String networkType) {

        // A type starting with a built-in name maps to that name, e.g. "DVB-T2" to DVB-T; any
        // other type is returned unchanged.
        if (Channel.isAtsc(networkType))
            return NETWORK_TYPE_ATSC;
        else if (Channel.isQam(networkType))
            return NETWORK_TYPE_QAM;
        else if (Channel.isDvbC(networkType))
            return NETWORK_TYPE_DVBC;
        else if (Channel.isDvbS(networkType))
            return NETWORK_TYPE_DVBS;
        else if (Channel.isDvbT(networkType))
            return NETWORK_TYPE_DVBT;

        return networkType;
    }

    public String getPrimaryNetworkType() {
        // Maps the first network type, the one all instance tests below use.
        return getPrimaryNetworkType(getNetworkType());
    }

    public boolean isAtsc() {
        // The instance tests read only the first network type, so other entries of a multi-type
        // channel are ignored.
        return isAtsc(getNetworkType());
    }

    public boolean isQam() {
        return isQam(getNetworkType());
    }

    public boolean isDvbC() {
        return isDvbC(getNetworkType());
    }

    public boolean isDvbS() {
        return isDvbS(getNetworkType());
    }

    public boolean isDvbT() {
        return isDvbT(getNetworkType());
    }
}
