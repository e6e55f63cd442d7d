/*
 * Declares one message, ServiceRequest, that encodes and decodes itself in protobuf wire format
 * through the nano runtime using seven numbered fields. writeTo and computeSerializedSize skip
 * every field at its default value, so both must test the same conditions. mergeFrom reads tags in
 * any order, overwriting single fields and appending payloads. reset restores the defaults that
 * both encoders treat as absent.
 */
package com.branovex.android.drm;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;
import java.util.Arrays;

public interface StreamProtocol {
    final class ServiceRequest extends com.google.protobuf.nano.MessageNano {
        public int mode;
        public byte[][] payloads;
        public String label;
        public byte[] token;
        public String host;
        public String url;
        public int priority;


        public ServiceRequest() {
            reset();
        }

        /**
         * label, host and url must stay non-null because writeTo and computeSerializedSize call equals on them.
         */
        public ServiceRequest reset() {
            this.mode = 0;
            this.payloads = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES_ARRAY;
            this.label = "";
            this.token = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
            this.host = "";
            this.url = "";
            this.priority = 0;
            // -1 marks the cached serialized size as stale after the fields are reset.
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output) throws IOException{
            // Defaults are omitted: a mode of 0 writes nothing, and a reader decodes the missing
            // field back to 0.
            if(this.mode != 0) {
                output.writeInt32(1, this.mode);
            }

            int i;
            if(this.payloads != null && this.payloads.length > 0) {
                for(i = 0; i < this.payloads.length; ++i) {
                    byte[] element = this.payloads[i];
                    // Null entries are skipped here and in computeSerializedSize, so the written bytes and the
                    // computed size agree.
                    if(element != null) {
                        output.writeBytes(2, element);
                    }
                }
            }

            if(!this.label.equals("")) {
                output.writeString(3, this.label);
            }

            // Compared by content, so any zero-length array is omitted, not only the shared
            // EMPTY_BYTES constant.
            if(!Arrays.equals(this.token, com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES)) {
                output.writeBytes(4, this.token);
            }

            if(!this.host.equals("")) {
                output.writeString(5, this.host);
            }

            if(!this.url.equals("")) {
                output.writeString(6, this.url);
            }

            if(this.priority != 0) {
                // Written as an unsigned varint and read back with readUInt32 in mergeFrom.
                output.writeUInt32(7, this.priority);
            }

            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must add exactly what writeTo writes, field for field, or the size will not match the
            // output.
            int size = super.computeSerializedSize();
            if(this.mode != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.mode);
            }

            if(this.payloads != null && this.payloads.length > 0) {
                int dataCount = 0;
                int dataSize = 0;

                for(int i = 0; i < this.payloads.length; ++i) {
                    byte[] element = this.payloads[i];
                    if(element != null) {
                        ++dataCount;
                        dataSize += CodedOutputByteBufferNano.computeBytesSizeNoTag(element);
                    }
                }

                size += dataSize;
                // Each payload's tag is field 2 with wire type 2, which encodes as the single byte
                // 18, so one tag byte per non-null element is added to the length-prefixed data.
                size += 1 * dataCount;
            }

            if(!this.label.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, this.label);
            }

            if(!Arrays.equals(this.token, com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES)) {
                size += CodedOutputByteBufferNano.computeBytesSize(4, this.token);
            }

            if(!this.host.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, this.host);
            }

            if(!this.url.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(6, this.url);
            }

            if(this.priority != 0) {
                size += CodedOutputByteBufferNano.computeUInt32Size(7, this.priority);
            }

            return size;
        }

        public ServiceRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while(true) {
                int tag = input.readTag();
                switch(tag) {
                    // Tag 0 means the input is exhausted.
                    case 0:
                        return this;
                    // Tags are the field number times 8 plus the wire type: 8 is field 1 as a
                    // varint, 18 is field 2 length-delimited, up to 56 for field 7 as a varint.
                    case 8:
                        int pos = input.readInt32();
                        // Only mode values 0 and 1 are kept; any other value is read and dropped,
                        // leaving mode unchanged.
                        switch(pos) {
                            case 0:
                            case 1:
                                this.mode = pos;
                                break;
                        }
                        break;
                    case 18:
                        // Counts the run of consecutive tag-18 entries starting here without
                        // consuming them, so the array grows once for the whole run.
                        int length0 = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i0 = this.payloads == null?0:this.payloads.length;
                        // New entries go after any payloads already present, so merging twice
                        // concatenates.
                        byte[][] newArray0 = new byte[i0 + length0][];
                        if(i0 != 0) {
                            System.arraycopy(this.payloads, 0, newArray0, 0, i0);
                        }

                        // Reads each element and the tag after it, except the last, whose
                        // following tag is left for the next readTag. Example: a run of 3 with 1
                        // existing payload gives length 4; indexes 1 and 2 consume their trailing
                        // tags, index 3 does not.
                        while(i0 < newArray0.length - 1) {
                            newArray0[i0] = input.readBytes();
                            input.readTag();
                            ++i0;
                        }

                        newArray0[i0] = input.readBytes();
                        this.payloads = newArray0;
                        break;
                    case 26:
                        this.label = input.readString();
                        break;
                    case 34:
                        this.token = input.readBytes();
                        break;
                    case 42:
                        this.host = input.readString();
                        break;
                    case 50:
                        this.url = input.readString();
                        break;
                    case 56:
                        this.priority = input.readUInt32();
                        break;
                    // Unknown fields are skipped; parseUnknownField returns false on an end-group
                    // tag, which ends this message.
                    default:
                        if(!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        /**
         * Parses a complete byte array into a fresh instance; malformed input throws
         * InvalidProtocolBufferNanoException.
         */
        public static ServiceRequest parseFrom(byte[] paramArrayOfByte) throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return com.google.protobuf.nano.MessageNano.mergeFrom(new ServiceRequest(), paramArrayOfByte);
        }
    }
}
