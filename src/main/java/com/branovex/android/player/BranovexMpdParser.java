/*
 * Parses DASH manifests with ExoPlayer's DashManifestParser while changing several of its steps.
 * With preParseManifest the manifest bytes are buffered and scanned once for Period-level
 * BaseURLs, which parsePeriod then applies by position; periodIndex links the two passes and every
 * parse call resets it. The audioSamplingRate and codecs of an AdaptationSet are held in fields
 * while that set is parsed, so buildFormat can give them to representations that lack them.
 * ContentProtection elements become SchemeData, raw pssh payloads are wrapped into a box, and
 * repeated schemes are reused from a cache that is cleared for each AdaptationSet. When
 * mergeAdaptationSets is set, video AdaptationSets are grouped and may be combined. Because these
 * fields hold per-parse state, one instance must not parse two manifests at the same time.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkUtils;
import com.branovex.android.drm.DrmUtil;
import com.branovex.util.IoUtils;
import com.google.android.exoplayer2.C;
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

public class BranovexMpdParser extends com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
{
    /**
     * Keyed by the schemeIdUri of a ContentProtection element, which may be null; cleared at the
     * start of every AdaptationSet.
     */
    private final Map<String, SchemeData> protectionDataCache;
    /**
     * -1 means the current AdaptationSet declared no audioSamplingRate.
     */
    private int audioSamplingRate;
    private String codecs;
    /**
     * One entry per Period in document order, null for a Period without its own BaseURL; stays
     * null unless preParseManifest is set.
     */
    private List<String> baseUrls;
    /**
     * Position in baseUrls of the next Period that parsePeriod will see.
     */
    private int periodIndex;
    private final boolean preParseManifest;
    private final boolean mergeAdaptationSets;

    public BranovexMpdParser(String contentId, boolean preParseManifest, boolean mergeAdaptationSets)
    {
        super();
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
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException
    {
        // Reset so the first Period of this manifest reads entry 0 of the newly scanned list.
        periodIndex = 0;
        DashManifest manifest;
        if (preParseManifest)
        {
            // The input stream can be read only once, so the bytes are buffered and replayed,
            // first to the BaseURL scan and then to the full parse.
            byte[] bytes = IoUtils.readBytes(inputStream);
            scanBaseUrls(uri, new ByteArrayInputStream(bytes));
            manifest = super.parse(uri, new ByteArrayInputStream(bytes));
        }
        else
        {
            manifest = super.parse(uri, inputStream);
        }

        if (manifest.location == null && manifest.dynamic)
        {
            // Dynamic manifest without a location: rebuild it so updates are loaded from the given URI
            Log.i("MPDParser", "Applying Manifest Location for dynamic manifest Updates using " + uri.toString());
            // The periods are copied into a list because the DashManifest constructor takes a
            // list.
            List<Period> periods = new ArrayList<Period>(manifest.getPeriodCount());
            for (int i = 0; i < manifest.getPeriodCount(); i++)
            {
                periods.add(manifest.getPeriod(i));
            }
            // When the manifest has no minimumUpdatePeriod, 30 * 1000 = 30000 ms is used.
            long minUpdatePeriod = manifest.minUpdatePeriodMs != C.TIME_UNSET ? manifest.minUpdatePeriodMs : 30 * 1000;
            // Every field is carried over unchanged except the update period and the location,
            // which becomes the URI this manifest was loaded from.
            manifest = new DashManifest(manifest.availabilityStartTimeMs, manifest.durationMs, manifest.minBufferTimeMs, manifest.dynamic, minUpdatePeriod,
                    manifest.timeShiftBufferDepthMs, manifest.suggestedPresentationDelayMs, manifest.publishTimeMs, manifest.programInformation,
                    manifest.utcTiming, manifest.serviceDescription, uri, periods);

        }
        return manifest;
    }

    /**
     * Collects, in document order, every BaseURL that is a direct child of a Period, each resolved
     * against the first MPD-level BaseURL or else the manifest URI. Each Period adds one entry: its
     * first such BaseURL, or null when it has none.
     */
    protected void scanBaseUrls(Uri uri, InputStream inputStream) throws ParserException
    {
        try
        {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);
            // Event 2 is XmlPullParser.START_TAG, so the first event must be the opening MPD
            // element.
            if (parser.next() != 2 || !"MPD".equals(parser.getName()))
            {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }

            // The manifest URI is the parent that Period BaseURLs resolve against when the MPD has
            // no BaseURL of its own.
            String baseUrl = uri.toString();
            boolean baseUrlExists = false;
            baseUrls = new ArrayList<String>();

            int depth;
            do
            {
                parser.next();
                if (XmlPullParserUtil.isStartTag(parser, "BaseURL"))
                {
                    // Only the first BaseURL found outside a Period becomes the parent; later ones
                    // are ignored.
                    if (!baseUrlExists)
                    {
                        baseUrl = this.parseBaseUrl(parser, baseUrl);
                        baseUrlExists = true;
                    }
                }
                else if (XmlPullParserUtil.isStartTag(parser, "Period"))
                {
                    // One level below the Period element, so BaseURLs nested in AdaptationSet or
                    // Representation are not collected.
                    depth = parser.getDepth() + 1;
                    String periodBaseUrl = null;
                    do
                    {
                        parser.next();
                        if (periodBaseUrl == null && XmlPullParserUtil.isStartTag(parser, "BaseURL") && parser.getDepth() == depth)
                        {
                            periodBaseUrl = this.parseBaseUrl(parser, baseUrl);
                        }
                    }
                    while (!XmlPullParserUtil.isEndTag(parser, "Period"));
                    // A null entry is still added so that list positions keep matching Period
                    // positions.
                    baseUrls.add(periodBaseUrl);
                }
            }
            while (!XmlPullParserUtil.isEndTag(parser, "MPD"));

        }
        catch(Exception e)
        {
            // Any failure, whether in XML parsing, in resolving a URL or in the structure checks,
            // is reported as a ParserException with the same message.
            throw new ParserException("inputStream does not contain a valid media presentation description");
        }
    }

    @Override
    protected Pair<Period, Long> parsePeriod(XmlPullParser xmlParser, String baseUrl, long startTime, long baseUrlAvailabilityTimeOffsetUs,
                                             long availabilityStartTimeMs, long timeShiftBufferDepthMs) throws XmlPullParserException, IOException
    {
        String id = xmlParser.getAttributeValue(null, "id");
        long startMs = parseDuration(xmlParser, "start", startTime);
        // For example, availabilityStartTimeMs 1000 and a start of PT2S give 2000 ms, so the
        // period starts at 3000; an unset availability start leaves it unset.
        long periodStartUnixTimeMs = availabilityStartTimeMs != C.TIME_UNSET ? availabilityStartTimeMs + startMs : C.TIME_UNSET;
        long durationMs = parseDuration(xmlParser, "duration", C.TIME_UNSET);
        long segmentBaseAvailabilityTimeOffsetUs = C.TIME_UNSET;
        List<AdaptationSet> adaptationSets = new ArrayList<AdaptationSet>();
        SegmentBase segmentBase = null;
        boolean baseUrlExists = false;
        // A pre-scanned URL takes priority, and because baseUrlExists is set, any inline BaseURL
        // of this Period is then skipped.
        if(baseUrls != null && baseUrls.size() > periodIndex && baseUrls.get(periodIndex) != null)
        {
            baseUrl = baseUrls.get(periodIndex);
            baseUrlExists = true;
        }
        // Advanced even when there is no entry, so the next Period still lines up with its scanned
        // position.
        periodIndex++;

        do
        {
            xmlParser.next();
            if (XmlPullParserUtil.isStartTag(xmlParser, "BaseURL"))
            {
                if (!baseUrlExists)
                {
                    baseUrl = this.parseBaseUrl(xmlParser, baseUrl);
                    baseUrlExists = true;
                }
            }
            else if (XmlPullParserUtil.isStartTag(xmlParser, "AdaptationSet"))
            {
                // Each AdaptationSet receives only the Period-level SegmentBase, SegmentList or
                // SegmentTemplate seen before it in document order, because segmentBase is updated
                // as the elements arrive.
                adaptationSets.add(parseAdaptationSet(xmlParser, baseUrl, segmentBase, durationMs, baseUrlAvailabilityTimeOffsetUs,
                        segmentBaseAvailabilityTimeOffsetUs, periodStartUnixTimeMs, timeShiftBufferDepthMs));
            }
            else if (XmlPullParserUtil.isStartTag(xmlParser, "SegmentBase"))
            {
                segmentBase = parseSegmentBase(xmlParser, (SegmentBase.SingleSegmentBase) null);
            }
            else if (XmlPullParserUtil.isStartTag(xmlParser, "SegmentList"))
            {
                segmentBase = parseSegmentList(xmlParser, (SegmentBase.SegmentList) null, periodStartUnixTimeMs, durationMs,
                        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs, timeShiftBufferDepthMs);
            }
            else if (XmlPullParserUtil.isStartTag(xmlParser, "SegmentTemplate"))
            {
                segmentBase = parseSegmentTemplate(xmlParser, (SegmentBase.SegmentTemplate) null,
                        java.util.Collections.<com.google.android.exoplayer2.source.dash.manifest.Descriptor>emptyList(), periodStartUnixTimeMs, durationMs,
                        baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs, timeShiftBufferDepthMs);
            }
        }
        while (!XmlPullParserUtil.isEndTag(xmlParser, "Period"));

        // The second element of the pair is the Period's declared duration, which is C.TIME_UNSET
        // when the attribute is absent.
        return Pair.create(buildPeriod(id, startMs, mergeAdaptationSets ? mergeAdaptationSets(adaptationSets) : adaptationSets,
                java.util.Collections.<com.google.android.exoplayer2.source.dash.manifest.EventStream>emptyList(), null), durationMs);

    }

    @Override
    protected Format buildFormat(String id, String containerMimeType, int width, int height, float frameRate,
                            int audioChannels, int audioSamplingRate, int bitrate, String language,
                            List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> roleDescriptors,
                            List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> accessibilityDescriptors, String codecs,
                            List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> essentialProperties,
                            List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> supplementalProperties)
    {
        // Fall back to the values declared on the enclosing AdaptationSet
        if(audioSamplingRate == -1)
        {
            // The parameter shadows the field, so this.audioSamplingRate is the value of the
            // enclosing AdaptationSet; a representation without the attribute inside a set
            // declaring 48000 gets 48000.
            audioSamplingRate = this.audioSamplingRate;
        }

        if (codecs == null)
        {
            codecs = this.codecs;
        }

        return super.buildFormat(id, containerMimeType, width, height, frameRate, audioChannels,
                audioSamplingRate, bitrate, language, roleDescriptors, accessibilityDescriptors,
                codecs, essentialProperties, supplementalProperties);
    }

    @Override
    protected AdaptationSet parseAdaptationSet(XmlPullParser xmlParser, String baseUrl, SegmentBase segmentBase, long periodDurationMs,
                                               long baseUrlAvailabilityTimeOffsetUs, long segmentBaseAvailabilityTimeOffsetUs,
                                               long periodStartUnixTimeMs, long timeShiftBufferDepthMs) throws XmlPullParserException, IOException
    {
        // Clearing here limits the reuse of DRM data to the ContentProtection elements of a single
        // AdaptationSet.
        protectionDataCache.clear();
        // set default audio sampling rate
        audioSamplingRate = parseInt(xmlParser, "audioSamplingRate", -1);
        codecs = xmlParser.getAttributeValue(null, "codecs");

        AdaptationSet adaptationSet = super.parseAdaptationSet(xmlParser, baseUrl, segmentBase, periodDurationMs,
                baseUrlAvailabilityTimeOffsetUs, segmentBaseAvailabilityTimeOffsetUs, periodStartUnixTimeMs, timeShiftBufferDepthMs);

        // Restored to the empty sentinels so these values do not leak into formats built after
        // this AdaptationSet.
        audioSamplingRate = -1;
        codecs = null;

        return adaptationSet;
    }

    @Override
    protected int parseAudioChannelConfiguration(XmlPullParser xmlParser) throws IOException, XmlPullParserException
    {
        try
        {
            // The superclass result is kept whenever it succeeds; only a NumberFormatException
            // falls through to the hexadecimal path.
            return super.parseAudioChannelConfiguration(xmlParser);
        }
        catch(NumberFormatException e)
        {
        }

        // Fallback for hexadecimal channel masks: count the selected bits
        final long value = Long.parseLong(parseString(xmlParser, "value", "0"), 16);
        // The value attribute, which defaults to "0", was read in base 16 above, and a non-hex
        // value throws NumberFormatException out of this method. Six fixed bits are counted; for
        // example A001 has 0x8000, 0x2000 and 0x1 set, which gives 3.
        int channelCount = 0;
        if((value & 0x8000) == 0x8000)  ++channelCount;
        if((value & 0x4000) == 0x4000)  ++channelCount;
        if((value & 0x2000) == 0x2000)  ++channelCount;
        if((value & 0x1000) == 0x1000)  ++channelCount;
        if((value & 0x800)  == 0x800)   ++channelCount;
        if((value & 0x1)    == 0x1)     ++channelCount;

        // Skipping to the end tag lets the caller's parsing resume after this element.
        do
        {
            xmlParser.next();
        }
        while (!XmlPullParserUtil.isEndTag(xmlParser, "AudioChannelConfiguration"));

        return channelCount;
    }

    @Override
    protected Pair<String, SchemeData> parseContentProtection(XmlPullParser xmlParser) throws XmlPullParserException, IOException
    {
        String schemeIdUri = xmlParser.getAttributeValue(null, "schemeIdUri");
        UUID uuid = null;
        byte[] data = null;
        SchemeData mspr = null;
        do
        {
            xmlParser.next();
            // Event 4 is XmlPullParser.TEXT, the Base64 text content of the element.
            if (XmlPullParserUtil.isStartTag(xmlParser, "cenc:pssh") && xmlParser.next() == 4)
            {
                data = Base64.decode(xmlParser.getText(), 0);
                // parseUuid returns null when the decoded bytes are not a pssh box, and only that
                // case falls into the UUID lookup below.
                uuid = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.parseUuid(data);

                // When PsshAtomUtil.parseUuid finds no UUID in the data, one is chosen from schemeIdUri or the
                // header type and the data is wrapped by PsshAtomUtil.buildPsshAtom with it.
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
                            // DrmUtil's two header checks choose between the SDK's two DRM UUIDs.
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
                        data = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.buildPsshAtom(uuid, data);
                        Log.i("MPDParser", "Wrapped CENC:PSSH into new PSSH-Box after identifying UUID " + uuid);
                    }
                }
            }
            else if (XmlPullParserUtil.isStartTag(xmlParser, "mspr:pro") && xmlParser.next() == 4)
            {
                // The mspr:pro payload is kept exactly as decoded and is never wrapped in a pssh
                // box.
                byte[] scheme = Base64.decode(xmlParser.getText(), 0);
                mspr = new SchemeData(SdkUtils.drmUuidSecondary, "video/mp4", scheme);
            }
        }
        while (!XmlPullParserUtil.isEndTag(xmlParser, "ContentProtection"));

        // pssh data takes precedence: mspr data is used only when no pssh UUID was found.
        if (mspr != null && uuid == null)
        {
            // The first element of the pair is null, so no scheme type is reported to the
            // superclass.
            return Pair.create(null, cacheDrmData(schemeIdUri, SdkUtils.drmUuidSecondary, mspr.data));
        }
        else if (data != null && uuid != null)
        {
            return Pair.create(null, cacheDrmData(schemeIdUri, uuid, data));
        }
        else
        {
            Log.w("MPDParser", "Skipped unsupported ContentProtection element");
            // Neither payload was usable, so the caller receives no SchemeData for this element.
            return Pair.create(null, null);
        }
    }

    private List<AdaptationSet> mergeAdaptationSets(List<AdaptationSet> adaptationSets)
    {
        // Non-video AdaptationSets go into the output first and are never merged.
        List<AdaptationSet> outputAdaptationSets = new ArrayList<AdaptationSet>();
        int videoAdaptationSetCount = 0;
        Map<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> videoContent = new LinkedHashMap<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>>();
        for (AdaptationSet adaptationSet : adaptationSets)
        {
            // 2 is C.TRACK_TYPE_VIDEO.
            if (adaptationSet.type == 2)
            {
                // group video adaptation sets by the codec flags of their representations
                LinkedHashSet<Integer> renderers = new LinkedHashSet<Integer>();
                int audioMediaTypes = 0;
                for (Representation representation : adaptationSet.representations)
                {
                    // Each representation yields a key from indexOfFormat, and countTracks folds
                    // those keys into one value per set, starting from 0.
                    int videoCodecCompatibility = PlayerSDK.playerFactory.indexOfFormat(representation.format);
                    audioMediaTypes = PlayerSDK.playerFactory.countTracks(audioMediaTypes, videoCodecCompatibility);
                    renderers.add(videoCodecCompatibility);
                }
                // The set joins one group for each distinct key, so a single set can appear in
                // several groups, each time paired with the same folded value.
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
        // With zero or one video set, the input list is returned unchanged and its original order
        // is kept.
        if (videoAdaptationSetCount > 1 && iterator.hasNext())
        {
            // merge video adaptation sets group by group
            LinkedHashSet<Pair<Integer, AdaptationSet>> first = iterator.next().getValue();
            while (iterator.hasNext())
            {
                LinkedHashSet<Pair<Integer, AdaptationSet>> merged = new LinkedHashSet<Pair<Integer, AdaptationSet>>();
                Map.Entry<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> entry = iterator.next();
                LinkedHashSet<Pair<Integer, AdaptationSet>> candidate = entry.getValue();
                LinkedHashSet<Pair<Integer, AdaptationSet>> mergedElements = new LinkedHashSet<Pair<Integer, AdaptationSet>>(); // elements already merged into a combined set
                // Each entry of the new group is tested against each entry of the running result.
                // For example, with groups {A} and {B}, a true isTrackSupported keeps A alone,
                // while false yields one set holding A's representations followed by B's.
                for (Pair<Integer, AdaptationSet> e1 : candidate)
                {
                    for (Pair<Integer, AdaptationSet> e2 : first)
                    {
                        boolean combined = PlayerSDK.playerFactory.isTrackSupported(e1.first, e2.first);
                        if (combined)
                        {
                            // keep the element unless it was already merged
                            if (!mergedElements.contains(e2))
                            {
                                // Inside one round, an entry that has already been combined is not
                                // added back on its own.
                                merged.add(e2);
                            }
                        }
                        else
                        {
                            // replace the element with the combined set
                            merged.remove(e2);
                            // The running entry is combined with the candidate; if the same entry
                            // fails against several candidates, each failure adds another
                            // combination.
                            merged.add(combineAdaptationSets(e2, e1));
                            // do not output this adaptation set on its own anymore
                            mergedElements.add(e2);
                        }
                    }
                }
                // Candidate entries reach the result only inside combinations; the next group is
                // then tested against this result.
                first = merged;
            }
            for (Pair<Integer, AdaptationSet> e : first)
            {
                outputAdaptationSets.add(e.second);
            }
            // The result holds the non-video sets followed by the merged video sets.
            adaptationSets = outputAdaptationSets;
        }
        return adaptationSets;
    }

    private Pair<Integer, AdaptationSet> combineAdaptationSets(Pair<Integer, AdaptationSet> adaptationSetA, Pair<Integer, AdaptationSet> adaptationSetB)
    {
        // New lists are built so the source sets stay untouched; A's entries come before B's, the
        // combined set gets id -1 and A's type, and its pair value is countTracks of both values.
        List<Representation> representations = new ArrayList<Representation>(adaptationSetA.second.representations);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> accessibilityDescriptors = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.accessibilityDescriptors);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> essentialProperties = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.essentialProperties);
        List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> supplementalProperties = new ArrayList<com.google.android.exoplayer2.source.dash.manifest.Descriptor>(adaptationSetA.second.supplementalProperties);

        representations.addAll(adaptationSetB.second.representations);
        accessibilityDescriptors.addAll(adaptationSetB.second.accessibilityDescriptors);
        essentialProperties.addAll(adaptationSetB.second.essentialProperties);
        supplementalProperties.addAll(adaptationSetB.second.supplementalProperties);

        // 2.14.2's AdaptationSet keeps the accessibility descriptors, essential and supplemental
        // properties; role, label, viewpoint and rating descriptors are not part of it.
        return new Pair<Integer, AdaptationSet>(PlayerSDK.playerFactory.countTracks(adaptationSetA.first, adaptationSetB.first),
                new AdaptationSet(-1, adaptationSetA.second.type, representations, accessibilityDescriptors,
                        essentialProperties, supplementalProperties));
    }

    private SchemeData cacheDrmData(String schemeId, UUID uuid, byte[] data)
    {
        // A second ContentProtection with the same schemeIdUri in one AdaptationSet gets the first
        // SchemeData back, and its own data is dropped.
        SchemeData drmData = this.findCachedDrmData(schemeId);
        if(drmData != null)
        {
            Log.w("MPDParser", "Manifest contains representations with inconsistent content protections");
            return drmData;
        }

        // Every cached entry is given the "video/mp4" MIME type.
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
