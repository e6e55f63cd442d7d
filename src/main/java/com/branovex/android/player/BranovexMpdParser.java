package com.branovex.android.player;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkUtils;
import com.branovex.android.drm.DrmUtil;
import com.branovex.util.IoUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends the base manifest parser with optional pre-scanning of Period BaseURLs and
 * AdaptationSet-level audioSamplingRate/codecs defaults for representations. It also counts
 * channels from hex channel masks, handles cenc:pssh and mspr:pro protection data, and can
 * optionally merge video adaptation sets.
 */
public class BranovexMpdParser extends com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
{
    private final Map<String, SchemeData> protectionDataCache;
    private int audioSamplingRate;
    private String codecs;
    private List<String> baseUrls;
    /**
     * Index of the next Period to parse. It selects that Period's entry in baseUrls, so it must be
     * reset for every manifest.
     */
    private int periodIndex;
    private final boolean preParseManifest;
    private final boolean mergeAdaptationSets;

    @Override
    public Object c(Uri uri, InputStream inputStream) throws IOException
    {
        return this.a(uri, inputStream);
    }

    public BranovexMpdParser(String contentId, boolean preParseManifest, boolean mergeAdaptationSets)
    {
        super(contentId);
        protectionDataCache = new HashMap<String, SchemeData>();
        audioSamplingRate = -1;
        codecs = null;
        periodIndex = 0;
        this.preParseManifest = preParseManifest;
        this.mergeAdaptationSets = mergeAdaptationSets;
    }

    public BranovexMpdParser(boolean preParseManifest, boolean mergeAdaptationSets)
    {
        this(null, preParseManifest, mergeAdaptationSets);
    }

    @Override
    public DashManifest a(Uri uri, InputStream inputStream) throws IOException
    {
        // Reset so the first Period of this manifest takes baseUrls entry 0, even when this parser
        // instance is reused.
        periodIndex = 0;
        DashManifest manifest;
        if (preParseManifest)
        {
            // The stream can be consumed only once but is parsed twice, so it is buffered fully in
            // memory first.
            byte[] bytes = IoUtils.readBytes(inputStream);
            scanBaseUrls(uri, new ByteArrayInputStream(bytes));
            manifest = super.a(uri, new ByteArrayInputStream(bytes));
        }
        else
        {
            manifest = super.a(uri, inputStream);
        }

        if (manifest.bgS == null && manifest.aHc)
        {
            // Dynamic manifest without a location: rebuild it so updates are loaded from the given URI
            Log.i("MPDParser", "Applying Manifest Location for dynamic manifest Updates using " + uri.toString());
            // Starts empty; the argument is only an initial capacity.
            List<Period> periods = new ArrayList<Period>(manifest.xe());
            for (int i = 0; i < manifest.xe(); i++)
            {
                periods.add(manifest.ik(i));
            }
            // The sentinel value means the update period is unset; the fallback is 30 * 1000 =
            // 30000.
            long minUpdatePeriod = manifest.bgP != -9223372036854775807L ? manifest.bgP : 30 * 1000;
            manifest = new DashManifest(manifest.bgL, manifest.bbW, manifest.bgM, manifest.aHc, manifest.bgN, manifest.bgO, minUpdatePeriod,
                    manifest.bgQ, manifest.bgR, uri, periods);

        }
        return manifest;
    }

    /**
     * Collects, in document order, every BaseURL that is a direct child of a Period, each resolved
     * against the first MPD-level BaseURL or else the manifest URI. Periods without such a child
     * add nothing, and a Period with two adds two entries.
     */
    protected void scanBaseUrls(Uri uri, InputStream inputStream) throws ParserException
    {
        try
        {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);
            // The first event must be the start tag (2) of an MPD root element.
            if (parser.next() != 2 || !"MPD".equals(parser.getName()))
            {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }

            String baseUrl = uri.toString();
            boolean baseUrlExists = false;
            // Replaced on every scan. When pre-parsing is off it stays null and each Period keeps
            // its own BaseURL.
            baseUrls = new ArrayList<String>();

            int depth;
            do
            {
                parser.next();
                if (XmlPullParserUtil.g(parser, "BaseURL"))
                {
                    // Only the first MPD-level BaseURL is used; later ones are skipped.
                    if (!baseUrlExists)
                    {
                        baseUrl = this.c(parser, baseUrl);
                        baseUrlExists = true;
                    }
                }
                else if (XmlPullParserUtil.g(parser, "Period"))
                {
                    // One level below the Period, so BaseURLs nested in AdaptationSets or
                    // Representations are not collected.
                    depth = parser.getDepth() + 1;
                    do
                    {
                        parser.next();
                        if (XmlPullParserUtil.g(parser, "BaseURL") && parser.getDepth() == depth)
                        {
                            baseUrls.add(this.c(parser, baseUrl));
                        }
                    }
                    while (!XmlPullParserUtil.f(parser, "Period"));
                }
            }
            while (!XmlPullParserUtil.f(parser, "MPD"));

        }
        catch(Exception e)
        {
            // Any failure, including the check above, surfaces as the same parser exception.
            throw new ParserException("inputStream does not contain a valid media presentation description");
        }
    }

    @Override
    protected Pair<Period, Long> a(XmlPullParser xmlParser, String baseUrl, long startTime) throws XmlPullParserException, IOException
    {
        String id = xmlParser.getAttributeValue(null, "id");
        long startMs = this.b(xmlParser, "start", startTime);
        long durationMs = this.b(xmlParser, "duration", -9223372036854775807L);
        List<AdaptationSet> adaptationSets = new ArrayList<AdaptationSet>();
        SegmentBase segmentBase = null;
        boolean baseUrlExists = false;
        // A pre-scanned URL takes precedence and marks the base URL as set, so the Period's own
        // BaseURL elements are then ignored.
        if(baseUrls != null && baseUrls.size() > periodIndex)
        {
            baseUrl = baseUrls.get(periodIndex);
            baseUrlExists = true;
        }
        // Advances for every Period, whether or not a pre-scanned URL existed.
        periodIndex++;

        do
        {
            xmlParser.next();
            if (XmlPullParserUtil.g(xmlParser, "BaseURL"))
            {
                if (!baseUrlExists)
                {
                    baseUrl = this.c(xmlParser, baseUrl);
                    baseUrlExists = true;
                }
            }
            else if (XmlPullParserUtil.g(xmlParser, "AdaptationSet"))
            {
                // Only a segment element already seen earlier in this Period is passed down, so
                // element order matters.
                adaptationSets.add(a(xmlParser, baseUrl, segmentBase));
            }
            else if (XmlPullParserUtil.g(xmlParser, "SegmentBase"))
            {
                segmentBase = a(xmlParser, (SegmentBase.SingleSegmentBase) null);
            }
            else if (XmlPullParserUtil.g(xmlParser, "SegmentList"))
            {
                segmentBase = a(xmlParser, (SegmentBase.SegmentList) null);
            }
            else if (XmlPullParserUtil.g(xmlParser, "SegmentTemplate"))
            {
                segmentBase = a(xmlParser, (SegmentBase.SegmentTemplate) null);
            }
        }
        while (!XmlPullParserUtil.f(xmlParser, "Period"));

        // The Period duration is returned beside the Period, unset when the attribute is absent.
        return Pair.create(b(id, startMs, mergeAdaptationSets ? mergeAdaptationSets(adaptationSets) : adaptationSets), durationMs);

    }

    @Override
    protected Format a(String id, String containerMimeType, int width, int height, float frameRate,
                            int audioChannels, int audioSamplingRate, int bitrate, String language, int trackSelectionFlags,
                            List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> drmInitData, String codecs, List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> inbandFragments)
    {
        // Fall back to the values declared on the enclosing AdaptationSet
        if(audioSamplingRate == -1)
        {
            audioSamplingRate = this.audioSamplingRate;
        }

        if (codecs == null)
        {
            codecs = this.codecs;
        }

        return super.a(id, containerMimeType, width, height, frameRate, audioChannels,
                audioSamplingRate, bitrate, language, trackSelectionFlags, drmInitData,
                codecs, inbandFragments);
    }

    @Override
    protected AdaptationSet a(XmlPullParser xmlParser, String baseUrl, SegmentBase segmentBase) throws XmlPullParserException, IOException
    {
        // Protection data is de-duplicated per AdaptationSet, so the cache must not leak between
        // sets.
        protectionDataCache.clear();
        // set default audio sampling rate
        audioSamplingRate = a(xmlParser, "audioSamplingRate", -1);
        codecs = xmlParser.getAttributeValue(null, "codecs");

        AdaptationSet adaptationSet = super.a(xmlParser, baseUrl, segmentBase);

        // Cleared so formats built outside an AdaptationSet see no inherited values.
        audioSamplingRate = -1;
        codecs = null;

        return adaptationSet;
    }

    /**
     * Channel count of an AudioChannelConfiguration element; non-decimal values are read as
     * hexadecimal masks.
     */
    @Override
    protected int b(XmlPullParser xmlParser) throws IOException, XmlPullParserException
    {
        try
        {
            return super.b(xmlParser);
        }
        catch(NumberFormatException e)
        {
        }

        // Fallback for hexadecimal channel masks: count the selected bits
        final long value = Long.parseLong(b(xmlParser, "value", "0"), 16);
        // Only these six bits are counted, e.g. "F801" gives 6 and "A000" gives 2 (0x8000 and
        // 0x2000).
        int channelCount = 0;
        if((value & 0x8000) == 0x8000)  ++channelCount;
        if((value & 0x4000) == 0x4000)  ++channelCount;
        if((value & 0x2000) == 0x2000)  ++channelCount;
        if((value & 0x1000) == 0x1000)  ++channelCount;
        if((value & 0x800)  == 0x800)   ++channelCount;
        if((value & 0x1)    == 0x1)     ++channelCount;

        // Moves to the closing tag so the caller continues after this element.
        do
        {
            xmlParser.next();
        }
        while (!XmlPullParserUtil.f(xmlParser, "AudioChannelConfiguration"));

        return channelCount;
    }

    /**
     * Reads one ContentProtection element. The first value of the pair is always null, and the
     * second is cached scheme data, or null when the element yields none.
     */
    @Override
    protected Pair<String, SchemeData> c(XmlPullParser xmlParser) throws XmlPullParserException, IOException
    {
        String schemeIdUri = xmlParser.getAttributeValue(null, "schemeIdUri");
        UUID uuid = null;
        byte[] data = null;
        SchemeData mspr = null;
        do
        {
            xmlParser.next();
            // 4 is a text event; an empty pssh element is ignored. If there are several pssh
            // elements, the last one wins.
            if (XmlPullParserUtil.g(xmlParser, "cenc:pssh") && xmlParser.next() == 4)
            {
                data = Base64.decode(xmlParser.getText(), 0);
                uuid = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.p(data);

                // When SegmentBase.p finds no UUID in the data, one is chosen from schemeIdUri or the header
                // type and the data is passed through SegmentBase.b with it.
                if (uuid == null)
                {
                    if (schemeIdUri != null && schemeIdUri.startsWith("urn:uuid:"))
                    {
                        // the scheme id URI carries the UUID after the prefix
                        uuid = UUID.fromString(schemeIdUri.substring(9));
                    }
                    if (uuid == null)
                    {
                        // derive the UUID from the header content
                        if (DrmUtil.isWidevineHeader(data))
                        {
                            uuid = SdkUtils.drmUuidPrimary;
                        }
                        else if (DrmUtil.isPlayReadyHeader(data))
                        {
                            uuid = SdkUtils.drmUuidSecondary;
                        }
                    }

                    if (uuid == null)
                    {
                        throw new ParserException("Invalid pssh atom in cenc:pssh element. Unable to extract UUID for scheme data!");
                    }
                    else
                    {
                        data = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.b(uuid, data);
                        Log.i("MPDParser", "Wrapped CENC:PSSH into new PSSH-Box after identifying UUID " + uuid);
                    }
                }
            }
            else if (XmlPullParserUtil.g(xmlParser, "mspr:pro") && xmlParser.next() == 4)
            {
                byte[] scheme = Base64.decode(xmlParser.getText(), 0);
                // PlayReady-style mspr:pro data is always tagged with the secondary DRM UUID.
                mspr = new SchemeData(SdkUtils.drmUuidSecondary, "video/mp4", scheme);
            }
        }
        while (!XmlPullParserUtil.f(xmlParser, "ContentProtection"));

        // The mspr:pro data is used only if no pssh produced a UUID; otherwise pssh data takes
        // precedence.
        if (mspr != null && uuid == null)
        {
            return Pair.create(null, cacheDrmData(schemeIdUri, SdkUtils.drmUuidSecondary, mspr.data));
        }
        else if (data != null && uuid != null)
        {
            return Pair.create(null, cacheDrmData(schemeIdUri, uuid, data));
        }
        else
        {
            Log.w("MPDParser", "Skipped unsupported ContentProtection element");
            return Pair.create(null, null);
        }
    }

    /**
     * Groups video sets (type 2) by each distinct codec flag of their representations. A set can
     * therefore sit in several groups, paired with the combined flags of all its representations.
     * Merging happens only with more than one video set. The result then lists the non-video sets
     * first, in input order, followed by the merged video sets; otherwise the input list is
     * returned unchanged.
     */
    private List<AdaptationSet> mergeAdaptationSets(List<AdaptationSet> adaptationSets)
    {
        List<AdaptationSet> outputAdaptationSets = new ArrayList<AdaptationSet>();
        int videoAdaptationSetCount = 0;
        // Linked map, so groups are folded in the order their codec flags first appear.
        Map<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> videoContent = new LinkedHashMap<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>>();
        for (AdaptationSet adaptationSet : adaptationSets)
        {
            if (adaptationSet.type == 2)
            {
                // group video adaptation sets by the codec flags of their representations
                LinkedHashSet<Integer> renderers = new LinkedHashSet<Integer>();
                int audioMediaTypes = 0;
                for (Representation representation : adaptationSet.aGV)
                {
                    int videoCodecCompatibility = PlayerSDK.playerFactory.getCodecFlags(representation.aAi);
                    audioMediaTypes = PlayerSDK.playerFactory.combineCodecFlags(audioMediaTypes, videoCodecCompatibility);
                    renderers.add(videoCodecCompatibility);
                }
                for (Integer compatibility : renderers)
                {
                    LinkedHashSet<Pair<Integer, AdaptationSet>> adaptionSets = videoContent.get(compatibility);
                    if (adaptionSets == null)
                    {
                        adaptionSets = new LinkedHashSet<Pair<Integer, AdaptationSet>>();
                        videoContent.put(compatibility, adaptionSets);
                    }
                    adaptionSets.add(new Pair<Integer, AdaptationSet>(audioMediaTypes, adaptationSet));
                }
                videoAdaptationSetCount++;
            }
            else
            {
                outputAdaptationSets.add(adaptationSet);
            }
        }


        Iterator<Map.Entry<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>>> iterator = videoContent.entrySet().iterator();
        if (videoAdaptationSetCount > 1 && iterator.hasNext())
        {
            // merge video adaptation sets group by group
            LinkedHashSet<Pair<Integer, AdaptationSet>> first = iterator.next().getValue();
            // Each later group is folded into the running result; the outcome depends on group
            // order.
            while (iterator.hasNext())
            {
                LinkedHashSet<Pair<Integer, AdaptationSet>> merged = new LinkedHashSet<Pair<Integer, AdaptationSet>>();
                Map.Entry<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> entry = iterator.next();
                LinkedHashSet<Pair<Integer, AdaptationSet>> candidate = entry.getValue();
                LinkedHashSet<Pair<Integer, AdaptationSet>> mergedElements = new LinkedHashSet<Pair<Integer, AdaptationSet>>(); // elements already merged into a combined set
                for (Pair<Integer, AdaptationSet> e1 : candidate)
                {
                    for (Pair<Integer, AdaptationSet> e2 : first)
                    {
                        // A true result keeps the existing set as it is; a false result replaces
                        // it with a set combining both.
                        boolean combined = PlayerSDK.playerFactory.checkCodecFlags(e1.first, e2.first);
                        if (combined)
                        {
                            // keep the element unless it was already merged
                            if (!mergedElements.contains(e2))
                            {
                                merged.add(e2);
                            }
                        }
                        else
                        {
                            // replace the element with the combined set
                            merged.remove(e2);
                            merged.add(combineAdaptationSets(e2, e1));
                            // do not output this adaptation set on its own anymore
                            mergedElements.add(e2);
                        }
                    }
                }
                first = merged;
            }
            for (Pair<Integer, AdaptationSet> e : first)
            {
                outputAdaptationSets.add(Period.second);
            }
            adaptationSets = outputAdaptationSets;
        }
        return adaptationSets;
    }

    /**
     * The result holds A's representations and descriptors followed by B's, with id -1, A's type
     * and the combined codec flags.
     */
    private Pair<Integer, AdaptationSet> combineAdaptationSets(Pair<Integer, AdaptationSet> adaptationSetA, Pair<Integer, AdaptationSet> adaptationSetB)
    {
        List<Representation> representations = new ArrayList<Representation>(adaptationSetA.second.aGV);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> accessibilityDescriptors = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.bgE);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> essentialProperties = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.bgF);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> supplementalProperties = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.bgG);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> roleDescriptors = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.bgH);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> labelDescriptors = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.bgI);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> viewpointDescriptors = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.bgJ);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> ratingDescriptors = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.bgK);

        representations.addAll(adaptationSetB.second.aGV);
        accessibilityDescriptors.addAll(adaptationSetB.second.bgE);
        essentialProperties.addAll(adaptationSetB.second.bgF);
        supplementalProperties.addAll(adaptationSetB.second.bgG);
        roleDescriptors.addAll(adaptationSetB.second.bgH);
        labelDescriptors.addAll(adaptationSetB.second.bgI);
        viewpointDescriptors.addAll(adaptationSetB.second.bgJ);
        ratingDescriptors.addAll(adaptationSetB.second.bgK);

        return new Pair<Integer, AdaptationSet>(PlayerSDK.playerFactory.combineCodecFlags(adaptationSetA.first, adaptationSetB.first),
                new AdaptationSet(-1, adaptationSetA.second.type, representations, accessibilityDescriptors, viewpointDescriptors,
                        essentialProperties, supplementalProperties, roleDescriptors, labelDescriptors, ratingDescriptors));
    }

    /**
     * The first data stored for a scheme ID within the current AdaptationSet wins. Later data for
     * the same ID is dropped with a warning, even if identical. A null scheme ID is a valid key.
     */
    private SchemeData cacheDrmData(String schemeId, UUID uuid, byte[] data)
    {
        SchemeData drmData = this.findCachedDrmData(schemeId);
        if(drmData != null)
        {
            Log.w("MPDParser", "Manifest contains representations with inconsistent content protections");
            return drmData;
        }

        drmData = new SchemeData(uuid, "video/mp4", data);
        protectionDataCache.put(schemeId, drmData);
        return drmData;
    }

    private SchemeData findCachedDrmData(String schemeId)
    {
        if(protectionDataCache.containsKey(schemeId))
        {
            return protectionDataCache.get(schemeId);
        }

        return null;
    }

}
