/*
 * Encodes and decodes a tree of protobuf-nano messages. The root, ManifestData, carries repeated
 * VideoTrackInfo, AudioTrackInfo, TrackInfo, ChunkInfo and SegmentInfo records, two int lists,
 * optional UrlInfo and DrmInfo records and two lists of string pairs; StringList is not referenced
 * by the other classes here. Every class follows one cycle: the constructor calls clear() to set
 * defaults, computeSerializedSize adds up exactly the bytes writeTo will emit, writeTo emits
 * fields in field-number order, and mergeFrom reads tags until tag 0, dispatching on field number
 * * 8 + wire type. Nested records are read by handing a child instance to input.readMessage, which
 * runs that child's mergeFrom inside the record's length limit, and ManifestData.parseFrom is the
 * byte-array entry point.
 */
package com.branovex.sdk.downloader;

import java.io.IOException;

/**
 * Has no methods of its own and only groups the message classes. Member types of an interface are
 * implicitly public and static, so every nested class, including the two declared without static,
 * can be created with new DownloadProtos.X() and needs no enclosing instance.
 */
public interface DownloadProtos {

    /**
     * Flat message of twelve scalar and string fields, with field numbers 1 to 12 in the order
     * writeTo emits them. Nothing is skipped for default values, so a freshly cleared ChunkInfo
     * still encodes to 24 bytes: twelve fields of one tag byte plus one byte each (a zero varint,
     * a false bool or an empty string's zero length). Nested as an element of ManifestData.chunks,
     * that becomes 26 bytes: the tag 90 byte, a length byte of 24, then the 24 bytes.
     */
    public static final class ChunkInfo extends com.google.protobuf.nano.MessageNano {
        /**
         * Lazily created zero-length array handed out by emptyArray(). It is volatile so that a
         * thread which reads it as non-null without taking the lock also sees a fully constructed
         * array, which the double-checked pattern below depends on.
         */
        private static volatile ChunkInfo[] _emptyArray;
        public long dtsUs;
        public long duration;
        public long length;
        public long offset;
        public long ptsUs;
        public String uri;
        public int index;
        public String checksum;
        public int trackIndex;
        public boolean keyFrame;
        public int sampleRate;
        public int bitDepth;


        /**
         * Returns one shared zero-length array, used by ManifestData.clear as the default for
         * chunks, so cleared manifests allocate nothing here. Sharing is harmless because a
         * zero-length array has no slots, and mergeFrom replaces the field with a freshly
         * allocated array instead of writing into the existing one.
         */
        public static ChunkInfo[] emptyArray() {
            if (_emptyArray == null) {
                // Every emptyArray() in this file locks the same object, com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK.
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    // Re-checked inside the lock because another thread may have created the array
                    // between the unlocked check and acquiring the lock; without it two different
                    // arrays could be published.
                    if (_emptyArray == null) {
                        _emptyArray = new ChunkInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Runs clear() so every string starts as "" rather than null; writeTo and
         * computeSerializedSize pass the strings straight to the encoder, so they must not be null
         * when this message is serialized.
         */
        public ChunkInfo() {
            clear();
        }

        /**
         * Restores protobuf defaults (0, 0L, false, "") for every field and returns this so calls
         * can be chained. mergeFrom only overwrites fields that appear in the input, so reusing an
         * instance for a second parse without clear() keeps values from the first parse wherever
         * the second input omits a field.
         */
        public DownloadProtos.ChunkInfo clear() {
            uri = "";
            sampleRate = 0;
            bitDepth = 0;
            offset = 0L;
            ptsUs = 0L;
            dtsUs = 0L;
            length = 0L;
            duration = 0L;
            checksum = "";
            index = 0;
            trackIndex = 0;
            keyFrame = false;
            // -1 marks the serialized size as not yet computed, so the next size query runs
            // computeSerializedSize again instead of returning a figure from before the reset.
            cachedSize = -1;
            return this;
        }

        /**
         * Emits the twelve fields in field-number order with no presence checks. The sequence must
         * match computeSerializedSize field for field: when this chunk is nested, ManifestData
         * counts its bytes through computeMessageSize and then writes it through writeMessage, so
         * any write not counted there makes the length prefix disagree with the payload.
         */
        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            // writeString is given uri as is, so uri must be non-null here; an empty string is
            // still written, as a tag byte and a zero length.
            output.writeString(1, uri);
            output.writeInt32(2, sampleRate);
            output.writeInt32(3, bitDepth);
            output.writeInt64(4, offset);
            output.writeInt64(5, ptsUs);
            output.writeInt64(6, dtsUs);
            output.writeInt64(7, length);
            output.writeInt64(8, duration);
            output.writeString(9, checksum);
            output.writeInt32(10, index);
            output.writeInt32(11, trackIndex);
            output.writeBool(12, keyFrame);
            super.writeTo(output);
        }

        /**
         * Sums the encoded size of each field including its tag. Worked example: uri "a/b" costs 1
         * tag + 1 length + 3 = 5 bytes, offset 300 costs 1 tag + 2 varint bytes = 3, and ptsUs -1
         * costs 1 + 10 = 11, because a negative int64 varint always takes ten bytes.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, uri);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(2, sampleRate);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(3, bitDepth);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(4, offset);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(5, ptsUs);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(6, dtsUs);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(7, length);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(8, duration);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(9, checksum);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(10, index);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(11, trackIndex);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeBoolSize(12, keyFrame);
            return size;
        }

        /**
         * Reads tag after tag and assigns the matching field; a tag is field number * 8 + wire
         * type, so 10 is field 1 length-delimited (uri), 16 is field 2 varint (sampleRate) and 96
         * is field 12 varint (keyFrame). A field that appears twice keeps the last value, and a
         * field that is absent keeps whatever this instance already held.
         */
        public DownloadProtos.ChunkInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag yields 0 at the end of the buffer or at the end of the current
                    // length limit, which is how a nested chunk read through readMessage stops at
                    // its own boundary.
                    case 0:
                        return this;
                    case 10: {
                        uri = input.readString();
                        break;
                    }
                    case 16: {
                        sampleRate = input.readInt32();
                        break;
                    }
                    case 24: {
                        bitDepth = input.readInt32();
                        break;
                    }
                    case 32: {
                        offset = input.readInt64();
                        break;
                    }
                    case 40: {
                        ptsUs = input.readInt64();
                        break;
                    }
                    case 48: {
                        dtsUs = input.readInt64();
                        break;
                    }
                    case 56: {
                        length = input.readInt64();
                        break;
                    }
                    case 64: {
                        duration = input.readInt64();
                        break;
                    }
                    case 74: {
                        checksum = input.readString();
                        break;
                    }
                    case 80: {
                        index = input.readInt32();
                        break;
                    }
                    case 88: {
                        trackIndex = input.readInt32();
                        break;
                    }
                    case 96: {
                        keyFrame = input.readBool();
                        break;
                    }
                    // Any tag not listed, including a known field number arriving with a different
                    // wire type (for example field 2 sent as tag 18), is handed to
                    // parseUnknownField, which skips it; the value is not stored. A false result
                    // ends parsing early and returns the fields read so far.
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Optional record nested in ManifestData as field 14. Only assetId (field 1) and tokenUrl
     * (field 8) are omitted when empty; the other seven fields are always written, so a cleared
     * DrmInfo encodes to 14 bytes. Field numbers do not follow declaration order: url is field 2
     * and merchant is field 3. Unlike most classes here it has no emptyArray helper.
     */
    public static final class DrmInfo extends com.google.protobuf.nano.MessageNano {
        public String assetId;
        public String merchant;
        public String url;
        public int retryCount;
        public String contentType;
        public String sessionId;
        public boolean enabled;
        public String tokenUrl;
        public String pageUrl;


        public DrmInfo() {
            clear();
        }

        /**
         * Resets all nine fields to defaults. ManifestData.mergeFrom creates a DrmInfo only when
         * its field is null and otherwise merges into the existing instance, so clear() is the way
         * to drop old values from a reused one.
         */
        public DownloadProtos.DrmInfo clear() {
            assetId = "";
            url = "";
            merchant = "";
            retryCount = 0;
            contentType = "";
            sessionId = "";
            enabled = false;
            tokenUrl = "";
            pageUrl = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            // The equals check dereferences assetId, so a null assetId throws NullPointerException
            // here. An empty value writes nothing, and a reader then keeps the "" its own clear()
            // set, so empty and absent decode the same on a fresh instance.
            if (!assetId.equals("")) {
                output.writeString(1, assetId);
            }
            output.writeString(2, url);
            output.writeString(3, merchant);
            output.writeInt32(4, retryCount);
            output.writeString(5, contentType);
            output.writeString(6, sessionId);
            output.writeBool(7, enabled);
            // Same omit-when-empty rule as assetId, and it must stay identical to the check in
            // computeSerializedSize, or the counted size and the written bytes diverge.
            if (!tokenUrl.equals("")) {
                output.writeString(8, tokenUrl);
            }
            output.writeString(9, pageUrl);
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo exactly: the two strings that writeTo omits when empty are counted only
         * when non-empty, and the other seven fields are always counted, which gives 14 bytes for
         * a cleared instance (seven fields of two bytes each).
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!assetId.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, assetId);
            }
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, url);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(3, merchant);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(4, retryCount);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(5, contentType);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(6, sessionId);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeBoolSize(7, enabled);
            if (!tokenUrl.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(8, tokenUrl);
            }
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(9, pageUrl);
            return size;
        }

        /**
         * Dispatches on tag: 10, 18, 26, 42, 50, 66 and 74 are the length-delimited string fields
         * 1, 2, 3, 5, 6, 8 and 9, while 32 (field 4, retryCount) and 56 (field 7, enabled) are
         * varints. Unknown tags are skipped as in ChunkInfo.
         */
        public DownloadProtos.DrmInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        assetId = input.readString();
                        break;
                    }
                    case 18: {
                        url = input.readString();
                        break;
                    }
                    case 26: {
                        merchant = input.readString();
                        break;
                    }
                    case 32: {
                        retryCount = input.readInt32();
                        break;
                    }
                    case 42: {
                        contentType = input.readString();
                        break;
                    }
                    case 50: {
                        sessionId = input.readString();
                        break;
                    }
                    case 56: {
                        enabled = input.readBool();
                        break;
                    }
                    case 66: {
                        tokenUrl = input.readString();
                        break;
                    }
                    case 74: {
                        pageUrl = input.readString();
                        break;
                    }
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Root record. Declared without static, but as an interface member it is implicitly static.
     * Fields 1 to 3, 8, 12 and 15 are always written; baseUrl is written only when non-empty,
     * totalDuration only when nonzero, live only when true, urlInfo and drmInfo only when
     * non-null, and the repeated fields only when they have non-null elements. A cleared instance
     * therefore encodes to 12 bytes.
     */
    public final class ManifestData extends com.google.protobuf.nano.MessageNano {
        public String id;
        public String sessionId;
        public String licenseUrl;
        public String baseUrl;
        public VideoTrackInfo[] videoTracks;
        public AudioTrackInfo[] audioTracks;
        public TrackInfo[] textTracks;
        public int bitrate;
        /**
         * Written one value per tag 72 (field 9, unpacked), yet mergeFrom accepts both that form
         * and the packed form under tag 74, appending either to the current contents.
         */
        public int[] keyIndices;
        /**
         * Same encoding rules as keyIndices under field 10: written unpacked as tag 80, read as
         * tag 80 or packed tag 82.
         */
        public int[] altKeyIndices;
        public DownloadProtos.ChunkInfo[] chunks;
        public int state;
        /**
         * null means absent: writeTo and computeSerializedSize skip it, and mergeFrom creates an
         * instance only on first sight of tag 106.
         */
        public UrlInfo urlInfo;
        public DrmInfo drmInfo;
        public int order;
        public DownloadProtos.SegmentInfo[] videoSegments;
        public DownloadProtos.SegmentInfo[] audioSegments;
        public DownloadProtos.SegmentInfo[] textSegments;
        /**
         * Written only when nonzero, so a zero duration and a missing field look the same on the
         * wire.
         */
        public long totalDuration;
        public boolean live;
        /**
         * Repeated StringPair records under field 21; pairs below holds KeyValuePair records under
         * field 22. The two types have the same layout but remain distinct classes, so the arrays
         * are not interchangeable.
         */
        public StringPair[] attributes;
        public KeyValuePair[] pairs;


        /**
         * Key/value record used in ManifestData.pairs. Both strings are omitted when empty, so a
         * cleared pair encodes to zero bytes; as a list element it still costs 3 bytes in the
         * parent: 2 for tag 178, which needs a two-byte varint, and 1 for the zero length.
         */
        public static final class KeyValuePair extends com.google.protobuf.nano.MessageNano {
            private static volatile KeyValuePair[] _emptyArray;
            public String key;
            public String value;


            /**
             * Shared zero-length default for ManifestData.pairs, built with the same
             * double-checked locking as ChunkInfo.emptyArray.
             */
            public static KeyValuePair[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new KeyValuePair[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public KeyValuePair() {
                clear();
            }

            /**
             * Resets both strings to "" rather than null, which the equals checks in writeTo and
             * computeSerializedSize require.
             */
            public KeyValuePair clear() {
                key = "";
                value = "";
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                    throws IOException {
                // Empty key is skipped; since the reader's own default is also "", a pair with an
                // empty key round-trips with only its value present.
                if (!key.equals("")) {
                    output.writeString(1, key);
                }
                if (!value.equals("")) {
                    output.writeString(2, value);
                }
                super.writeTo(output);
            }

            /**
             * Counts exactly the fields writeTo emits: with key "k" and value "" the result is 3
             * (tag, length, one byte), and the parent adds its tag and length on top.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (!key.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, key);
                }
                if (!value.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, value);
                }
                return size;
            }

            /**
             * Tag 10 is field 1 (key) and 18 is field 2 (value), both length-delimited; repeats
             * keep the last value, and unknown tags are skipped.
             */
            public KeyValuePair mergeFrom(
                    com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            key = input.readString();
                            break;
                        }
                        case 18: {
                            value = input.readString();
                            break;
                        }
                        default: {
                            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

        }

        /**
         * Same two-string layout and rules as KeyValuePair, but stored in ManifestData.attributes
         * under field 21 (tag 170) instead of 22.
         */
        public static final class StringPair extends com.google.protobuf.nano.MessageNano {
            private static volatile StringPair[] _emptyArray;
            public String key;
            public String value;


            /**
             * Shared zero-length default for ManifestData.attributes, created once under the same
             * lock as the other emptyArray methods.
             */
            public static StringPair[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new StringPair[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public StringPair() {
                clear();
            }

            /**
             * Keeps both strings non-null, as the serialization code requires.
             */
            public StringPair clear() {
                key = "";
                value = "";
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                    throws IOException {
                // Omit-when-empty for both strings; this and the check in computeSerializedSize
                // must change together.
                if (!key.equals("")) {
                    output.writeString(1, key);
                }
                if (!value.equals("")) {
                    output.writeString(2, value);
                }
                super.writeTo(output);
            }

            /**
             * Counts only non-empty strings, so an all-empty StringPair measures 0 bytes, matching
             * the nothing that writeTo emits for it.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (!key.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, key);
                }
                if (!value.equals("")) {
                    size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, value);
                }
                return size;
            }

            /**
             * Decodes key (tag 10) and value (tag 18), the same tags as KeyValuePair; unknown tags
             * are skipped.
             */
            public StringPair mergeFrom(
                    com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            key = input.readString();
                            break;
                        }
                        case 18: {
                            value = input.readString();
                            break;
                        }
                        default: {
                            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

        }

        /**
         * clear() here replaces null arrays with shared empty arrays, so freshly built manifests
         * can be iterated without null checks even though the serialization code also tolerates
         * nulls.
         */
        public ManifestData() {
            clear();
        }

        /**
         * Resets scalars and strings to defaults, sets every repeated field to a shared
         * zero-length array and sets urlInfo and drmInfo to null. It drops the nested objects
         * rather than clearing them in place, so a reference a caller still holds to an old
         * UrlInfo or track array is not affected.
         */
        public com.branovex.sdk.downloader.DownloadProtos.ManifestData clear() {
            id = "";
            sessionId = "";
            licenseUrl = "";
            baseUrl = "";
            videoTracks = VideoTrackInfo.emptyArray();
            audioTracks = DownloadProtos.AudioTrackInfo.emptyArray();
            textTracks = TrackInfo.emptyArray();
            bitrate = 0;
            // Zero-length int array constant from the nano runtime; mergeFrom replaces it with a
            // new array instead of writing into it, so sharing it across instances is harmless.
            keyIndices = com.google.protobuf.nano.WireFormatNano.EMPTY_INT_ARRAY;
            altKeyIndices = com.google.protobuf.nano.WireFormatNano.EMPTY_INT_ARRAY;
            chunks = DownloadProtos.ChunkInfo.emptyArray();
            state = 0;
            urlInfo = null;
            drmInfo = null;
            order = 0;
            videoSegments = DownloadProtos.SegmentInfo.emptyArray();
            audioSegments = DownloadProtos.SegmentInfo.emptyArray();
            textSegments = DownloadProtos.SegmentInfo.emptyArray();
            totalDuration = 0L;
            live = false;
            attributes = com.branovex.sdk.downloader.DownloadProtos.ManifestData.StringPair.emptyArray();
            pairs = KeyValuePair.emptyArray();
            cachedSize = -1;
            return this;
        }

        /**
         * Emits fields in field-number order, 1 to 22. The conditions here must mirror
         * computeSerializedSize exactly: a field written without being counted, or counted without
         * being written, makes the size used for buffers and for this message's length prefix
         * disagree with the bytes produced.
         */
        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            // id, sessionId and licenseUrl are written even when empty and must therefore be
            // non-null.
            output.writeString(1, id);
            output.writeString(2, sessionId);
            output.writeString(3, licenseUrl);
            if (!baseUrl.equals("")) {
                output.writeString(4, baseUrl);
            }
            // A null array and null elements are both tolerated: each null slot is skipped, so
            // videoTracks {a, null, b} produces two tag-42 records and a reader rebuilds a
            // two-element array.
            if (videoTracks != null && videoTracks.length > 0) {
                for (int i = 0; i < videoTracks.length; i++) {
                    VideoTrackInfo element = videoTracks[i];
                    if (element != null) {
                        output.writeMessage(5, element);
                    }
                }
            }
            if (audioTracks != null && audioTracks.length > 0) {
                for (int i = 0; i < audioTracks.length; i++) {
                    AudioTrackInfo element = audioTracks[i];
                    if (element != null) {
                        output.writeMessage(6, element);
                    }
                }
            }
            if (textTracks != null && textTracks.length > 0) {
                for (int i = 0; i < textTracks.length; i++) {
                    TrackInfo element = textTracks[i];
                    if (element != null) {
                        output.writeMessage(7, element);
                    }
                }
            }
            output.writeInt32(8, bitrate);
            // Written unpacked, one tag 72 per value. For {5, 300} the bytes are 72, 5, 72, 172,
            // 2: 300 needs two varint bytes, giving 5 bytes in all, the figure
            // computeSerializedSize also reaches.
            if (keyIndices != null && keyIndices.length > 0) {
                for (int i = 0; i < keyIndices.length; i++) {
                    output.writeInt32(9, keyIndices[i]);
                }
            }
            if (altKeyIndices != null && altKeyIndices.length > 0) {
                for (int i = 0; i < altKeyIndices.length; i++) {
                    output.writeInt32(10, altKeyIndices[i]);
                }
            }
            if (chunks != null && chunks.length > 0) {
                for (int i = 0; i < chunks.length; i++) {
                    DownloadProtos.ChunkInfo element = chunks[i];
                    if (element != null) {
                        output.writeMessage(11, element);
                    }
                }
            }
            output.writeInt32(12, state);
            // Optional nested record: null means the field is left out, and when present
            // writeMessage adds tag 106 and a length prefix ahead of UrlInfo's own bytes.
            if (urlInfo != null) {
                output.writeMessage(13, urlInfo);
            }
            if (drmInfo != null) {
                output.writeMessage(14, drmInfo);
            }
            // order is always written, even when 0, unlike totalDuration and live further down.
            output.writeInt32(15, order);
            // Three SegmentInfo lists share one element type and are kept apart only by field
            // number (16, 17, 18); a segment placed in the wrong array is written under the wrong
            // field.
            if (videoSegments != null && videoSegments.length > 0) {
                for (int i = 0; i < videoSegments.length; i++) {
                    DownloadProtos.SegmentInfo element = videoSegments[i];
                    if (element != null) {
                        output.writeMessage(16, element);
                    }
                }
            }
            if (audioSegments != null && audioSegments.length > 0) {
                for (int i = 0; i < audioSegments.length; i++) {
                    DownloadProtos.SegmentInfo element = audioSegments[i];
                    if (element != null) {
                        output.writeMessage(17, element);
                    }
                }
            }
            if (textSegments != null && textSegments.length > 0) {
                for (int i = 0; i < textSegments.length; i++) {
                    DownloadProtos.SegmentInfo element = textSegments[i];
                    if (element != null) {
                        output.writeMessage(18, element);
                    }
                }
            }
            // Zero is not written; a reader merging into a non-cleared object keeps its previous
            // totalDuration when this field is absent.
            if (totalDuration != 0L) {
                output.writeInt64(19, totalDuration);
            }
            // Only true is emitted, since false is the reader's default after clear().
            if (live != false) {
                output.writeBool(20, live);
            }
            if (attributes != null && attributes.length > 0) {
                for (int i = 0; i < attributes.length; i++) {
                    StringPair element = attributes[i];
                    if (element != null) {
                        output.writeMessage(21, element);
                    }
                }
            }
            // Last field written; any unknown-field data that the base class writes in
            // super.writeTo follows it.
            if (pairs != null && pairs.length > 0) {
                for (int i = 0; i < pairs.length; i++) {
                    KeyValuePair element = pairs[i];
                    if (element != null) {
                        output.writeMessage(22, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Adds up each field's encoded size, including tags, under the same conditions as writeTo.
         * computeMessageSize for a nested record covers its tag, its length varint and the child's
         * own computed size.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, id);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, sessionId);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(3, licenseUrl);
            if (!baseUrl.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(4, baseUrl);
            }
            if (videoTracks != null && videoTracks.length > 0) {
                for (int i = 0; i < videoTracks.length; i++) {
                    VideoTrackInfo element = videoTracks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(5, element);
                    }
                }
            }
            if (audioTracks != null && audioTracks.length > 0) {
                for (int i = 0; i < audioTracks.length; i++) {
                    AudioTrackInfo element = audioTracks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(6, element);
                    }
                }
            }
            if (textTracks != null && textTracks.length > 0) {
                for (int i = 0; i < textTracks.length; i++) {
                    TrackInfo element = textTracks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(7, element);
                    }
                }
            }
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(8, bitrate);
            // Unpacked repeated ints: dataSize sums the varint length of each value, then one tag
            // byte per value is added. For {5, 300, -1}: 1 + 2 + 10 = 13 data bytes plus 3 tag
            // bytes = 16; a negative int32 is sign-extended and always costs ten bytes.
            if (keyIndices != null && keyIndices.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < keyIndices.length; i++) {
                    dataSize += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeInt32SizeNoTag(keyIndices[i]);
                }
                size += dataSize;
                // The factor 1 is the size of tag 72, which fits in a single byte because the
                // field number is below 16; renumbering this field to 16 or higher would need a
                // two-byte tag and a larger factor.
                size += 1 * keyIndices.length;
            }
            // Same calculation for altKeyIndices, whose tag 80 is also a single byte.
            if (altKeyIndices != null && altKeyIndices.length > 0) {
                int dataSize = 0;
                for (int i = 0; i < altKeyIndices.length; i++) {
                    dataSize += com.google.protobuf.nano.CodedOutputByteBufferNano
                            .computeInt32SizeNoTag(altKeyIndices[i]);
                }
                size += dataSize;
                size += 1 * altKeyIndices.length;
            }
            // Each non-null chunk adds 1 tag byte, a length varint and the chunk's own size, for
            // example 26 bytes for a cleared ChunkInfo; null slots add nothing, matching writeTo.
            if (chunks != null && chunks.length > 0) {
                for (int i = 0; i < chunks.length; i++) {
                    DownloadProtos.ChunkInfo element = chunks[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(11, element);
                    }
                }
            }
            // state and bitrate are always counted, costing at least 2 bytes each even when zero.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(12, state);
            if (urlInfo != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(13, urlInfo);
            }
            if (drmInfo != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(14, drmInfo);
            }
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(15, order);
            // Tags from field 16 upward are two-byte varints; computeMessageSize takes that into
            // account from the field number, so no manual factor appears here.
            if (videoSegments != null && videoSegments.length > 0) {
                for (int i = 0; i < videoSegments.length; i++) {
                    DownloadProtos.SegmentInfo element = videoSegments[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(16, element);
                    }
                }
            }
            if (audioSegments != null && audioSegments.length > 0) {
                for (int i = 0; i < audioSegments.length; i++) {
                    DownloadProtos.SegmentInfo element = audioSegments[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(17, element);
                    }
                }
            }
            if (textSegments != null && textSegments.length > 0) {
                for (int i = 0; i < textSegments.length; i++) {
                    DownloadProtos.SegmentInfo element = textSegments[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(18, element);
                    }
                }
            }
            // Counted only when nonzero, matching the omission in writeTo.
            if (totalDuration != 0L) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano
                        .computeInt64Size(19, totalDuration);
            }
            if (live != false) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeBoolSize(20, live);
            }
            if (attributes != null && attributes.length > 0) {
                for (int i = 0; i < attributes.length; i++) {
                    StringPair element = attributes[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(21, element);
                    }
                }
            }
            if (pairs != null && pairs.length > 0) {
                for (int i = 0; i < pairs.length; i++) {
                    KeyValuePair element = pairs[i];
                    if (element != null) {
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeMessageSize(22, element);
                    }
                }
            }
            // The total is what the caller's length prefix and buffer sizing rely on; the figure
            // for a cleared manifest is 12 bytes.
            return size;
        }

        /**
         * Reads tags until 0. Scalars and strings are overwritten, nested urlInfo and drmInfo are
         * merged into any existing instance, and every repeated field is appended to its current
         * array rather than replaced. Parsing into an instance that already holds data therefore
         * accumulates duplicates unless clear() runs first.
         */
        public DownloadProtos.ManifestData mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        id = input.readString();
                        break;
                    }
                    case 18: {
                        sessionId = input.readString();
                        break;
                    }
                    case 26: {
                        licenseUrl = input.readString();
                        break;
                    }
                    case 34: {
                        baseUrl = input.readString();
                        break;
                    }
                    // Tag 42 is field 5, length-delimited. getRepeatedFieldArrayLength looks
                    // ahead, counts this record plus the run of immediately following tag-42
                    // records, and rewinds, so the whole run is read into one array allocation.
                    case 42: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 42);
                        // Existing tracks are kept at the front: i starts at the current length
                        // and the new records fill the slots after it.
                        int i = videoTracks == null ? 0 : videoTracks.length;
                        DownloadProtos.VideoTrackInfo[] newArray =
                                new DownloadProtos.VideoTrackInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(videoTracks, 0, newArray, 0, i);
                        }
                        // All elements but the last are read here, each followed by readTag, which
                        // consumes the next tag-42 header that the count has already seen.
                        // Example: 1 existing track and a run of 3 gives an array of 4; this loop
                        // fills slots 1 and 2 and leaves i at 3.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.VideoTrackInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // The last element of the run is read without consuming a tag, so the tag
                        // after the run is left for the outer readTag. This read assumes the run
                        // counted at least one record, namely the one whose tag was just read.
                        newArray[i] = new DownloadProtos.VideoTrackInfo();
                        input.readMessage(newArray[i]);
                        videoTracks = newArray;
                        break;
                    }
                    // Same run-and-append pattern for audio tracks, field 6.
                    case 50: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 50);
                        int i = audioTracks == null ? 0 : audioTracks.length;
                        DownloadProtos.AudioTrackInfo[] newArray =
                                new DownloadProtos.AudioTrackInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(audioTracks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.AudioTrackInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.AudioTrackInfo();
                        input.readMessage(newArray[i]);
                        audioTracks = newArray;
                        break;
                    }
                    // Text tracks use the plain TrackInfo type under field 7; otherwise this is
                    // the same pattern as the two track cases above.
                    case 58: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 58);
                        int i = textTracks == null ? 0 : textTracks.length;
                        DownloadProtos.TrackInfo[] newArray =
                                new DownloadProtos.TrackInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(textTracks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.TrackInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.TrackInfo();
                        input.readMessage(newArray[i]);
                        textTracks = newArray;
                        break;
                    }
                    case 64: {
                        bitrate = input.readInt32();
                        break;
                    }
                    // Unpacked form of keyIndices (field 9, varint): the same run-counting pattern
                    // as the message lists, but each value is read directly with readInt32.
                    case 72: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 72);
                        int i = keyIndices == null ? 0 : keyIndices.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(keyIndices, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readInt32();
                            input.readTag();
                        }
                        newArray[i] = input.readInt32();
                        keyIndices = newArray;
                        break;
                    }
                    case 74: {
                        // packed encoding: count the values first, then rewind and read them
                        int length = input.pushLimit(input.readRawVarint32());
                        int arrayLength = 0;
                        // The limit pushed just above confines reads to the packed payload;
                        // pushLimit returns the previous limit, which is held in length and
                        // restored below. The loop only counts values. For the payload 05 AC 02 (3
                        // bytes) it reads 5 and then 300, giving arrayLength 2.
                        int startPos = input.getPosition();
                        while (input.getBytesUntilLimit() > 0) {
                            input.readInt32();
                            arrayLength++;
                        }
                        // Returns to the first value so it can be read a second time, now into the
                        // correctly sized array.
                        input.rewindToPosition(startPos);
                        int i = keyIndices == null ? 0 : keyIndices.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(keyIndices, 0, newArray, 0, i);
                        }
                        // No readTag between values, because packed values share the single tag 74
                        // read before this case. With keyIndices {7} and the payload above the
                        // result is {7, 5, 300}.
                        for (; i < newArray.length; i++) {
                            newArray[i] = input.readInt32();
                        }
                        keyIndices = newArray;
                        // Restores the outer limit. Without it the limit would stay at the end of
                        // this payload, the next readTag would report 0, and parsing would stop
                        // before any later fields.
                        input.popLimit(length);
                        break;
                    }
                    // Unpacked form of altKeyIndices (field 10, varint); it appends just like case
                    // 72.
                    case 80: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 80);
                        int i = altKeyIndices == null ? 0 : altKeyIndices.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(altKeyIndices, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readInt32();
                            input.readTag();
                        }
                        newArray[i] = input.readInt32();
                        altKeyIndices = newArray;
                        break;
                    }
                    // Packed form of altKeyIndices (field 10, length-delimited), handled exactly
                    // like tag 74.
                    case 82: {
                        // packed encoding: count the values first, then rewind and read them
                        int length = input.pushLimit(input.readRawVarint32());
                        int arrayLength = 0;
                        int startPos = input.getPosition();
                        while (input.getBytesUntilLimit() > 0) {
                            input.readInt32();
                            arrayLength++;
                        }
                        input.rewindToPosition(startPos);
                        int i = altKeyIndices == null ? 0 : altKeyIndices.length;
                        int[] newArray = new int[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(altKeyIndices, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length; i++) {
                            newArray[i] = input.readInt32();
                        }
                        altKeyIndices = newArray;
                        input.popLimit(length);
                        break;
                    }
                    // Tag 90 is field 11: ChunkInfo records, read in runs and appended after any
                    // existing chunks.
                    case 90: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 90);
                        int i = chunks == null ? 0 : chunks.length;
                        DownloadProtos.ChunkInfo[] newArray =
                                new DownloadProtos.ChunkInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(chunks, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.ChunkInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.ChunkInfo();
                        input.readMessage(newArray[i]);
                        chunks = newArray;
                        break;
                    }
                    // Tag 96 is field 12, varint.
                    case 96: {
                        state = input.readInt32();
                        break;
                    }
                    // Tag 106 is field 13. An existing urlInfo is merged rather than replaced: if
                    // it held url "a" and timeoutMs 5 and the record carries only timeoutMs 9, the
                    // result is url "a", timeoutMs 9.
                    case 106: {
                        if (urlInfo == null) {
                            urlInfo = new com.branovex.sdk.downloader.DownloadProtos.UrlInfo();
                        }
                        input.readMessage(urlInfo);
                        break;
                    }
                    // Tag 114 is field 14, merged into any existing drmInfo in the same way as
                    // urlInfo.
                    case 114: {
                        if (drmInfo == null) {
                            drmInfo = new com.branovex.sdk.downloader.DownloadProtos.DrmInfo();
                        }
                        input.readMessage(drmInfo);
                        break;
                    }
                    // Tag 120 is field 15, varint.
                    case 120: {
                        order = input.readInt32();
                        break;
                    }
                    // Tag 130 is field 16, length-delimited (16 * 8 + 2). It is two bytes on the
                    // wire, but readTag returns the decoded value, so the switch compares against
                    // 130.
                    case 130: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 130);
                        int i = videoSegments == null ? 0 : videoSegments.length;
                        DownloadProtos.SegmentInfo[] newArray =
                                new DownloadProtos.SegmentInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(videoSegments, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.SegmentInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.SegmentInfo();
                        input.readMessage(newArray[i]);
                        videoSegments = newArray;
                        break;
                    }
                    // Tag 138 is field 17, the audio segment list, which uses the same SegmentInfo
                    // type as the video and text lists.
                    case 138: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 138);
                        int i = audioSegments == null ? 0 : audioSegments.length;
                        DownloadProtos.SegmentInfo[] newArray =
                                new DownloadProtos.SegmentInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(audioSegments, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.SegmentInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.SegmentInfo();
                        input.readMessage(newArray[i]);
                        audioSegments = newArray;
                        break;
                    }
                    // Tag 146 is field 18, the text segment list.
                    case 146: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 146);
                        int i = textSegments == null ? 0 : textSegments.length;
                        DownloadProtos.SegmentInfo[] newArray =
                                new DownloadProtos.SegmentInfo[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(textSegments, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.SegmentInfo();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.SegmentInfo();
                        input.readMessage(newArray[i]);
                        textSegments = newArray;
                        break;
                    }
                    // Tag 152 is field 19, varint; it overwrites any previous totalDuration.
                    case 152: {
                        totalDuration = input.readInt64();
                        break;
                    }
                    // Tag 160 is field 20, varint bool.
                    case 160: {
                        live = input.readBool();
                        break;
                    }
                    // Tag 170 is field 21, StringPair records appended to attributes.
                    case 170: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 170);
                        int i = attributes == null ? 0 : attributes.length;
                        DownloadProtos.ManifestData.StringPair[] newArray =
                                new DownloadProtos.ManifestData.StringPair[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(attributes, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.ManifestData.StringPair();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.ManifestData.StringPair();
                        input.readMessage(newArray[i]);
                        attributes = newArray;
                        break;
                    }
                    // Tag 178 is field 22, KeyValuePair records appended to pairs.
                    case 178: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 178);
                        int i = pairs == null ? 0 : pairs.length;
                        DownloadProtos.ManifestData.KeyValuePair[] newArray =
                                new DownloadProtos.ManifestData.KeyValuePair[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(pairs, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DownloadProtos.ManifestData.KeyValuePair();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new DownloadProtos.ManifestData.KeyValuePair();
                        input.readMessage(newArray[i]);
                        pairs = newArray;
                        break;
                    }
                    // Unknown tags, and known field numbers arriving with an unexpected wire type,
                    // are skipped by parseUnknownField; a false result ends the merge early.
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Parses into a new ManifestData, so nothing carries over between calls. Failures surface
         * as com.google.protobuf.nano.InvalidProtocolBufferNanoException.
         */
        public static com.branovex.sdk.downloader.DownloadProtos.ManifestData parseFrom(byte[]
                                                                   data) throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            // MessageNano.mergeFrom wraps data in a coded input buffer and runs the instance
            // mergeFrom above over it.
            return com.google.protobuf.nano.MessageNano
                    .mergeFrom(new ManifestData(), data);
        }
    }

    /**
     * Video track record, nested in ManifestData as field 5. Fields 1 to 5 are always written;
     * codecName, mimeType and level are written only when non-default. A cleared instance encodes
     * to 13 bytes: four two-byte varint fields plus 5 bytes for the float.
     */
    public static final class VideoTrackInfo extends com.google.protobuf.nano.MessageNano {
        /**
         * Shared zero-length array holder behind emptyArray(), which ManifestData.clear uses as
         * the default for videoTracks.
         */
        private static volatile VideoTrackInfo[] _emptyArray;
        public int profile;
        public int width;
        public int height;
        public float frameRate;
        public int trackIndex;
        public String codecName;
        public String mimeType;
        public int level;


        /**
         * Same double-checked lazy creation as ChunkInfo.emptyArray.
         */
        public static VideoTrackInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new VideoTrackInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public VideoTrackInfo() {
            clear();
        }

        /**
         * Sets codecName and mimeType to "", which the equals checks in writeTo rely on.
         */
        public VideoTrackInfo clear() {
            profile = 0;
            width = 0;
            height = 0;
            frameRate = 0.0F;
            trackIndex = 0;
            codecName = "";
            mimeType = "";
            level = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            output.writeInt32(1, profile);
            output.writeInt32(2, width);
            output.writeInt32(3, height);
            // A float is written as fixed 32 bits (wire type 5), so this field always costs 1 tag
            // byte plus 4, regardless of its value.
            output.writeFloat(4, frameRate);
            output.writeInt32(5, trackIndex);
            if (!codecName.equals("")) {
                output.writeString(6, codecName);
            }
            if (!mimeType.equals("")) {
                output.writeString(7, mimeType);
            }
            // level 0 is omitted; with level 3 a cleared track grows from 13 to 15 bytes.
            if (level != 0) {
                output.writeInt32(8, level);
            }
            super.writeTo(output);
        }

        /**
         * Counts the same fields under the same conditions as writeTo; computeFloatSize is a
         * constant 5 bytes for field 4.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(1, profile);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(2, width);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(3, height);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeFloatSize(4, frameRate);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(5, trackIndex);
            if (!codecName.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(6, codecName);
            }
            if (!mimeType.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(7, mimeType);
            }
            if (level != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(8, level);
            }
            return size;
        }

        /**
         * Tags 8, 16, 24, 40 and 64 are varints (fields 1, 2, 3, 5 and 8), 50 and 58 are the
         * strings (fields 6 and 7), and 37 is the float.
         */
        public VideoTrackInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        profile = input.readInt32();
                        break;
                    }
                    case 16: {
                        width = input.readInt32();
                        break;
                    }
                    case 24: {
                        height = input.readInt32();
                        break;
                    }
                    // 37 is field 4 with wire type 5 (4 * 8 + 5), the fixed 32-bit encoding that
                    // writeFloat produces.
                    case 37: {
                        frameRate = input.readFloat();
                        break;
                    }
                    case 40: {
                        trackIndex = input.readInt32();
                        break;
                    }
                    case 50: {
                        codecName = input.readString();
                        break;
                    }
                    case 58: {
                        mimeType = input.readString();
                        break;
                    }
                    case 64: {
                        level = input.readInt32();
                        break;
                    }
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Segment record used in the three ManifestData segment lists. All nine fields are written
     * unconditionally, so a cleared segment encodes to 18 bytes, two per field.
     */
    public static final class SegmentInfo extends com.google.protobuf.nano.MessageNano {
        private static volatile SegmentInfo[] _emptyArray;
        public long startTime;
        public boolean keyFrame;
        public int type;
        public int flags;
        public int codec;
        public boolean encrypted;
        public long duration;
        public int order;
        public long size;


        /**
         * Shared zero-length default, reused by ManifestData.clear for all three segment arrays.
         */
        public static SegmentInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SegmentInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public SegmentInfo() {
            clear();
        }

        /**
         * Resets all nine fields; being all scalars, none of them can be null at write time.
         */
        public SegmentInfo clear() {
            startTime = 0L;
            keyFrame = false;
            type = 0;
            flags = 0;
            codec = 0;
            encrypted = false;
            duration = 0L;
            order = 0;
            size = 0L;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            output.writeInt64(1, startTime);
            output.writeBool(2, keyFrame);
            output.writeInt32(3, type);
            output.writeInt32(4, flags);
            output.writeInt32(5, codec);
            output.writeBool(6, encrypted);
            output.writeInt64(7, duration);
            output.writeInt32(8, order);
            output.writeInt64(9, size);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // The local variable size shadows the field of the same name within this method, so
            // the field must be read as this.size; dropping the qualifier would count the running
            // total instead of the field.
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(1, startTime);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeBoolSize(2, keyFrame);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(3, type);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(4, flags);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(5, codec);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeBoolSize(6, encrypted);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(7, duration);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(8, order);
            // Field 9 reads the field through this.size because of the shadowing local.
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(9, this.size);
            return size;
        }

        /**
         * No local named size exists here, so the assignment under tag 72 stores into the field.
         * Tags 8 to 72 step by 8 because every field is a varint: field n gives tag n * 8.
         */
        public DownloadProtos.SegmentInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        startTime = input.readInt64();
                        break;
                    }
                    case 16: {
                        keyFrame = input.readBool();
                        break;
                    }
                    case 24: {
                        type = input.readInt32();
                        break;
                    }
                    case 32: {
                        flags = input.readInt32();
                        break;
                    }
                    case 40: {
                        codec = input.readInt32();
                        break;
                    }
                    case 48: {
                        encrypted = input.readBool();
                        break;
                    }
                    case 56: {
                        duration = input.readInt64();
                        break;
                    }
                    case 64: {
                        order = input.readInt32();
                        break;
                    }
                    case 72: {
                        // Assigns the field, not a local; keep it that way if a local is ever
                        // introduced here.
                        size = input.readInt64();
                        break;
                    }
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Audio track record, nested in ManifestData as field 6. Fields 1 to 5 are always written; the
     * five strings and flags are written only when non-default. A cleared instance encodes to 13
     * bytes: four two-byte varint fields plus 5 bytes for volume.
     */
    public static final class AudioTrackInfo extends com.google.protobuf.nano.MessageNano {
        private static volatile AudioTrackInfo[] _emptyArray;
        public int trackIndex;
        public int channelMask;
        public long sampleRateHz;
        public int audioChannels;
        public float volume;
        public String codecName;
        public String language;
        public String mimeType;
        public String name;
        public String id;
        public int flags;


        /**
         * Lazily creates the shared zero-length array that ManifestData.clear uses for
         * audioTracks.
         */
        public static AudioTrackInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AudioTrackInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public AudioTrackInfo() {
            clear();
        }

        /**
         * All five string fields start as "", so the equals checks in writeTo do not dereference
         * null.
         */
        public AudioTrackInfo clear() {
            trackIndex = 0;
            channelMask = 0;
            sampleRateHz = 0L;
            audioChannels = 0;
            volume = 0.0F;
            codecName = "";
            language = "";
            mimeType = "";
            name = "";
            id = "";
            flags = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            output.writeInt32(1, trackIndex);
            output.writeInt32(2, channelMask);
            // sampleRateHz is written as an int64 varint, so it takes 1 tag byte plus 1 to 10
            // value bytes, for example 3 value bytes for 48000.
            output.writeInt64(3, sampleRateHz);
            output.writeInt32(4, audioChannels);
            // volume is a fixed 32-bit float: always 5 bytes with its tag.
            output.writeFloat(5, volume);
            if (!codecName.equals("")) {
                output.writeString(6, codecName);
            }
            if (!language.equals("")) {
                output.writeString(7, language);
            }
            if (!mimeType.equals("")) {
                output.writeString(8, mimeType);
            }
            if (!name.equals("")) {
                output.writeString(9, name);
            }
            if (!id.equals("")) {
                output.writeString(10, id);
            }
            // flags 0 is omitted and a reader then keeps its own default of 0.
            if (flags != 0) {
                output.writeInt32(11, flags);
            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo: five fields always counted, the remaining six only when non-default.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(1, trackIndex);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(2, channelMask);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(3, sampleRateHz);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(4, audioChannels);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeFloatSize(5, volume);
            if (!codecName.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(6, codecName);
            }
            if (!language.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(7, language);
            }
            if (!mimeType.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(8, mimeType);
            }
            if (!name.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(9, name);
            }
            if (!id.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(10, id);
            }
            if (flags != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(11, flags);
            }
            return size;
        }

        /**
         * Varints use tags 8, 16, 24, 32 and 88 (fields 1, 2, 3, 4 and 11); the strings use 50,
         * 58, 66, 74 and 82 (fields 6 to 10).
         */
        public DownloadProtos.AudioTrackInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        trackIndex = input.readInt32();
                        break;
                    }
                    case 16: {
                        channelMask = input.readInt32();
                        break;
                    }
                    case 24: {
                        sampleRateHz = input.readInt64();
                        break;
                    }
                    case 32: {
                        audioChannels = input.readInt32();
                        break;
                    }
                    // 45 is field 5 with wire type 5 (5 * 8 + 5), matching writeFloat.
                    case 45: {
                        volume = input.readFloat();
                        break;
                    }
                    case 50: {
                        codecName = input.readString();
                        break;
                    }
                    case 58: {
                        language = input.readString();
                        break;
                    }
                    case 66: {
                        mimeType = input.readString();
                        break;
                    }
                    case 74: {
                        name = input.readString();
                        break;
                    }
                    case 82: {
                        id = input.readString();
                        break;
                    }
                    case 88: {
                        flags = input.readInt32();
                        break;
                    }
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * A single repeated string field, number 1. It has no emptyArray helper, and its default is
     * the nano runtime's shared empty string array.
     */
    public static final class StringList extends com.google.protobuf.nano.MessageNano {
        public String[] values;


        public StringList() {
            clear();
        }

        public com.branovex.sdk.downloader.DownloadProtos.StringList clear() {
            values = com.google.protobuf.nano.WireFormatNano.EMPTY_STRING_ARRAY;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            // Null elements are skipped, so {"a", null} is written as a single tag-10 record.
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    String element = values[i];
                    if (element != null) {
                        output.writeString(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Counts only non-null elements, in step with writeTo. Example {"ab", null, ""}: "ab"
         * costs 1 length byte + 2 = 3 and "" costs 1, so dataSize is 4 and dataCount 2, giving 6
         * bytes.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (values != null && values.length > 0) {
                int dataSize = 0;
                int dataCount = 0;
                for (int i = 0; i < values.length; i++) {
                    String element = values[i];
                    if (element != null) {
                        dataCount++;
                        dataSize += com.google.protobuf.nano.CodedOutputByteBufferNano
                                .computeStringSizeNoTag(element);
                    }
                }
                size += dataSize;
                // One tag byte per counted string, since tag 10 fits in a byte. dataCount rather
                // than values.length is used so that skipped nulls add nothing.
                size += 1 * dataCount;
            }
            return size;
        }

        /**
         * Tag 10 records are read in runs and appended to values, the same look-ahead and append
         * pattern as ManifestData's lists; any other tag is skipped.
         */
        public com.branovex.sdk.downloader.DownloadProtos.StringList mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        int arrayLength = com.google.protobuf.nano.WireFormatNano
                                .getRepeatedFieldArrayLength(input, 10);
                        int i = values == null ? 0 : values.length;
                        String[] newArray = new String[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(values, 0, newArray, 0, i);
                        }
                        // Each string but the last is followed by readTag consuming the next tag
                        // 10 of the run; the final string leaves the following tag for the outer
                        // loop.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = input.readString();
                            input.readTag();
                        }
                        newArray[i] = input.readString();
                        values = newArray;
                        break;
                    }
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Track record used for ManifestData.textTracks (field 7). Only trackIndex is always written;
     * a cleared instance therefore encodes to 2 bytes, and every string and flags is added only
     * when non-default.
     */
    public static final class TrackInfo extends com.google.protobuf.nano.MessageNano {
        private static volatile TrackInfo[] _emptyArray;
        public int trackIndex;
        public String language;
        public String mimeType;
        public String name;
        public String id;
        public String url;
        public int flags;


        /**
         * Shared zero-length default for textTracks.
         */
        public static TrackInfo[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new TrackInfo[0];
                    }
                }
            }
            return _emptyArray;
        }

        public TrackInfo() {
            clear();
        }

        /**
         * All five strings start as "" so the omit-when-empty checks can call equals on them.
         */
        public TrackInfo clear() {
            trackIndex = 0;
            language = "";
            mimeType = "";
            name = "";
            id = "";
            url = "";
            flags = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            // trackIndex is written even when 0, so a TrackInfo never encodes to zero bytes.
            output.writeInt32(1, trackIndex);
            if (!language.equals("")) {
                output.writeString(2, language);
            }
            if (!mimeType.equals("")) {
                output.writeString(3, mimeType);
            }
            if (!name.equals("")) {
                output.writeString(4, name);
            }
            if (!id.equals("")) {
                output.writeString(5, id);
            }
            if (!url.equals("")) {
                output.writeString(6, url);
            }
            if (flags != 0) {
                output.writeInt32(7, flags);
            }
            super.writeTo(output);
        }

        /**
         * Follows writeTo: trackIndex is always counted, and the other fields only under the same
         * conditions as in writeTo.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(1, trackIndex);
            if (!language.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, language);
            }
            if (!mimeType.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(3, mimeType);
            }
            if (!name.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(4, name);
            }
            if (!id.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(5, id);
            }
            if (!url.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(6, url);
            }
            if (flags != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(7, flags);
            }
            return size;
        }

        /**
         * Tag 8 is field 1 varint, tags 18 to 50 are the length-delimited strings of fields 2 to
         * 6, and 56 is field 7 varint (flags).
         */
        public TrackInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8: {
                        trackIndex = input.readInt32();
                        break;
                    }
                    case 18: {
                        language = input.readString();
                        break;
                    }
                    case 26: {
                        mimeType = input.readString();
                        break;
                    }
                    case 34: {
                        name = input.readString();
                        break;
                    }
                    case 42: {
                        id = input.readString();
                        break;
                    }
                    case 50: {
                        url = input.readString();
                        break;
                    }
                    case 56: {
                        flags = input.readInt32();
                        break;
                    }
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Optional record nested in ManifestData as field 13; implicitly static as an interface member
     * despite the missing keyword. All five fields are written unconditionally, so a cleared
     * UrlInfo encodes to 10 bytes.
     */
    public final class UrlInfo extends com.google.protobuf.nano.MessageNano {
        public String url;
        public boolean secure;
        public int maxRetries;
        public int timeoutMs;
        public String pageUrl;


        public UrlInfo() {
            clear();
        }

        /**
         * Resets url and pageUrl to "" so that writeString, which receives them unchecked, never
         * sees null.
         */
        public com.branovex.sdk.downloader.DownloadProtos.UrlInfo clear() {
            url = "";
            secure = false;
            maxRetries = 0;
            timeoutMs = 0;
            pageUrl = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            // No presence checks: empty strings, false and zeros all go on the wire, matching the
            // unconditional sums in computeSerializedSize.
            output.writeString(1, url);
            output.writeBool(2, secure);
            output.writeInt32(3, maxRetries);
            output.writeInt32(4, timeoutMs);
            output.writeString(5, pageUrl);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, url);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeBoolSize(2, secure);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(3, maxRetries);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(4, timeoutMs);
            size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(5, pageUrl);
            return size;
        }

        /**
         * Tags 10 and 42 are the strings of fields 1 and 5; 16, 24 and 32 are the varints of
         * fields 2 to 4. Merging into an existing instance overwrites only the fields present,
         * which is how ManifestData updates a UrlInfo it already holds.
         */
        public com.branovex.sdk.downloader.DownloadProtos.UrlInfo mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10: {
                        url = input.readString();
                        break;
                    }
                    case 16: {
                        secure = input.readBool();
                        break;
                    }
                    case 24: {
                        maxRetries = input.readInt32();
                        break;
                    }
                    case 32: {
                        timeoutMs = input.readInt32();
                        break;
                    }
                    case 42: {
                        pageUrl = input.readString();
                        break;
                    }
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

    }
}
