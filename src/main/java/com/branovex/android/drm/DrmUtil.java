package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkUtils;
import com.branovex.android.datasource.SdkInfo;
import com.branovex.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers for choosing a DRM scheme, posting license requests and converting key IDs
 * between Widevine, PlayReady and Java UUID form. Scheme support and security levels are computed
 * once per process and cached under LOCK.
 */
public class DrmUtil {

    private static final String TAG = "j";
    /**
     * Guards both levelCache and supportedSchemes. Java monitors are reentrant, so
     * getSecurityLevel can call getSupportedSchemes, directly and through SecurityLevelProbe,
     * while already holding it.
     */
    private static final Object LOCK = new Object();
    private static android.support.v4.util.SimpleArrayMap<DrmType, SecurityLevel> levelCache;
    private static List<DrmType> supportedSchemes = null;

    /**
     * Selects the scheme to use for the given preferred type. If the preferred type is
     * {@link DrmType#BestAvailable} or <code>null</code>, Widevine is selected if it has a
     * secure media path. Otherwise Playready is selected only if its security level is better
     * than the one of Widevine or if Widevine is not supported. If neither Widevine nor Playready
     * is supported, {@link DrmType#Oma} is selected.
     *
     * @return The scheme to use. Any other preferred type is returned unchanged.
     */
    public static DrmType selectScheme(DrmType preferredType) {
        if (preferredType == null) {
            preferredType = DrmType.BestAvailable;
        }
        if (preferredType == DrmType.BestAvailable) {
            List<DrmType> supported = getSupportedSchemes();
            if (supported.contains(DrmType.Widevine)) {
                SecurityLevel widevineLevel = getSecurityLevel(DrmType.Widevine);
                if (widevineLevel == SecurityLevel.SECURE_MEDIA_PATH) {
                    // We select Widevine, since we have a working L1
                    preferredType = DrmType.Widevine;
                } else {
                    if (supported.contains(DrmType.Playready)) {
                        SecurityLevel playreadyLevel = getSecurityLevel(DrmType.Playready);
                        // A missing level on either side keeps Widevine, which is already known to
                        // be supported.
                        if (playreadyLevel != null && widevineLevel != null) {
                            // Lower level values are more secure. On a tie Widevine is kept
                            // because the comparison is strict.
                            if (playreadyLevel.level < widevineLevel.level) {
                                // Playready has a better security level than Widevine
                                preferredType = DrmType.Playready;
                            } else {
                                preferredType = DrmType.Widevine;
                            }
                        } else {
                            preferredType = DrmType.Widevine;
                        }
                    } else {
                        // there is no playready
                        preferredType = DrmType.Widevine;
                    }
                }
            } else if (supported.contains(DrmType.Playready)) {
                preferredType = DrmType.Playready;
            } else {
                preferredType = DrmType.Oma;
            }
        }
        return preferredType;
    }

    /**
     * An absent preferred type falls back to the configured one, and BestAvailable is resolved
     * through selectScheme. Returns null only when both arguments are null.
     */
    public static DrmType resolveScheme(DrmType configuredType, DrmType preferredType) {
        if (preferredType == null) {
            preferredType = configuredType;
        }
        if (preferredType == DrmType.BestAvailable) {
            preferredType = DrmUtil.selectScheme(preferredType);
        }
        // This override depends only on configuredType and replaces whatever was preferred or
        // selected above. If neither Widevine nor Oma is supported, the earlier result is kept.
        if(configuredType == DrmType.Playready && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
            // On Amazon Fire TV devices a configured Playready scheme is replaced by Widevine or Oma
            List<DrmType> supportedSchemes = DrmUtil.getSupportedSchemes();
            if(supportedSchemes.contains(DrmType.Widevine)) {
                preferredType = DrmType.Widevine;
            } else if(supportedSchemes.contains(DrmType.Oma)) {
                preferredType = DrmType.Oma;
            }
        }
        return preferredType;
    }


    /**
     * Wrapper for {@link DrmUtil#post(String, byte[], java.util.Map)}
     */
    public static byte[] post(Uri url, byte[] body, Map<String, String> requestProperties) throws
            IOException {
        return post(url.toString(), body, requestProperties);
    }


    /**
     * {@link java.net.HttpURLConnection#setRequestMethod(String) POST}s the passed body to
     * the provided URL with the given requestProperties. If reading the response fails, the
     * error body of the response is read and, if {@link DrmTodayException#fromResponse(int, String, Map)}
     * can parse it, an {@link java.io.IOException} with the parsed {@link DrmTodayException} as
     * cause is thrown. Otherwise the original exception is rethrown.
     *
     * @param url               The URL to post to
     * @param body              The body to write or <code>null</code> to send none. This data is
     *                          written fully before the URLConnection tries to read the response.
     * @param requestProperties An optional map with properties that are set on the
     *                          URLConnection.
     * @return The body of the returned response as a byte array.
     * @throws IOException        In case of an error response, IO issues or a malformed URL.
     *                            If the server sent an error in the format we expect
     *                            it and the {@link DrmTodayException#fromResponse(int, String, Map)}
     *                            method parses it we will throw an {@link java.io.IOException} with
     *                            a {@link DrmTodayException} as cause containing the parsed information.
     */
    public static byte[] post(String url, byte[] body, Map<String, String> requestProperties) throws
            IOException {
        return postRequest(url, body, requestProperties, null);
    }

    /**
     * {@link java.net.HttpURLConnection#setRequestMethod(String) POST}s the passed body to
     * the provided URL with the given requestProperties. If reading the response fails, the
     * error body of the response is read and, if {@link DrmTodayException#fromResponse(int, String, Map)}
     * can parse it, an {@link java.io.IOException} with the parsed {@link DrmTodayException} as
     * cause is thrown. Otherwise the original exception is rethrown.
     *
     * @param url               The URL to post to
     * @param body              The body to write or <code>null</code> to send none. This data is
     *                          written fully before the URLConnection tries to read the response.
     * @param requestProperties An optional map with properties that are set on the
     *                          URLConnection.
     * @param responseHeader    An optional map which gets filled with the response headers of the call.
     *                          Pass null if You don't care about the headers.
     * @return The body of the returned response as a byte array.
     * @throws IOException        In case of an error response, IO issues or a malformed URL.
     *                            If the server sent an error in the format we expect
     *                            it and the {@link DrmTodayException#fromResponse(int, String, Map)}
     *                            method parses it we will throw an {@link java.io.IOException} with
     *                            a {@link DrmTodayException} as cause containing the parsed information.
     */
    public static byte[] postRequest(String url, byte[] body, Map<String, String> requestProperties,
                                     Map<String, List<String>> responseHeader) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(body != null);
            urlConnection.setDoInput(true);
            // Set before the caller's properties, so a "User-Agent" entry in requestProperties
            // replaces it.
            urlConnection.setRequestProperty("User-Agent", new SdkInfo().toString()); //custom user agent
            if (requestProperties != null) {
                for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The body is written and the stream closed before the response is read. With a null
            // body doOutput stays false and nothing is sent.
            if (body != null) {
                BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(body);
                out.close();
            }
            try {
                // HttpURLConnection throws here for error status codes, which moves control to the
                // error-body handling below.
                BufferedInputStream bin = new BufferedInputStream(urlConnection.getInputStream());
                // Headers are copied only for a successful response. On error the map is left
                // untouched.
                if(responseHeader != null) {
                    responseHeader.putAll(urlConnection.getHeaderFields());
                }
                return IoUtils.readBytes(bin);
            } catch (IOException e) {
                BufferedInputStream errin = new BufferedInputStream(urlConnection.getErrorStream());
                String errBody = IoUtils.readString(errin);
                Map<String, List<String>> responseProperties = urlConnection.getHeaderFields();
                DrmTodayException todayException = DrmTodayException.fromResponse(urlConnection.getResponseCode(),
                        errBody, responseProperties);
                // A parseable error body is wrapped so the DrmTodayException becomes the cause.
                // Otherwise the original exception from reading the response is rethrown.
                IOException exception = (todayException != null ? new IOException(todayException) : e);
                Log.e(TAG, "Drm error: " + urlConnection.getResponseCode() + ", message: " + errBody);
                throw exception;
            }
        } finally {
            // Disconnect runs on every path, including exceptions thrown from the catch block.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds a Widevine request that uses the bytes of the given UUID as key ID and license token
     * and "default" as provider.
     *
     * @param drmUuid       The DRM UUID
     * @param deviceInfoKey The content ID to put into the request
     */
    public static byte[] buildProvisionRequest(UUID drmUuid, String deviceInfoKey) {
        // The same 16 bytes, in big endian UUID order, serve as both key ID and license token.
        byte[] drmUuidBytes = uuidToBytes(drmUuid);
        return encodeWidevineRequest(drmUuidBytes, deviceInfoKey, drmUuidBytes, "default");
    }

    /**
     * Decodes a base64 KID in PlayReady GUID byte layout. Anything that does not decode to exactly
     * 16 bytes is rejected.
     */
    public static UUID uuidFromBase64Kid(String base64Kid) {
        byte[] kid = Base64.decode(base64Kid, Base64.DEFAULT);
        if (kid.length != 16) {
            throw new IllegalArgumentException("Expected a byte array of length 16 after decoding " +
                    "KID!. Got " + kid.length + " bytes!");
        }
        // The KID stores the first three fields of the GUID in little endian order, while a Java
        // UUID expects them in big endian order, so the byte order of these fields is reversed
        kid = swapUuidByteOrder(kid);
        return bytesToUuid(kid);
    }


    /**
     * Parses the KeyID from a PlayReady header.<br>
     * <pre>
     * PlayReady object format (little endian):
     *  Size of the object                          (4 bytes)
     *  Record count                                (2 bytes)
     *
     *  Record(n) defined as follows:
     *    Record Type                               (2 bytes)
     *    Record Value Length                       (2 bytes)
     *    Record Value (UTF-16LE encoded)           (Variable)
     *
     * Only records of type 1 (Rights Management Header) are read. Their value is an XML header
     * from which the base64 encoded KID is taken.
     * </pre>
     *
     * @return The key id as UUID or <code>null</code> if no Rights Management Header was found
     */
    public static UUID parseKidFromPssh(byte[] msHeader) {
        // A declared size that differs from the array length fails with IllegalArgumentException,
        // which isPlayReadyHeader turns into false.
        ByteBuffer buffer = ByteBuffer.wrap(msHeader);
        // PlayReady header data is little endian
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int size = buffer.getInt();
        if (size != msHeader.length) {
            throw new IllegalArgumentException("Data length and expected length do not match: " + msHeader.length + " != " + size);
        }
        short countOfPro = buffer.getShort();
        for (int i = 0; i < countOfPro; i++) {
            char typeOfPro = buffer.getChar();
            if (typeOfPro == 1) {
                // The length is in bytes, two per character, so a length of 600 yields 300
                // characters. Only the low byte of each character is kept, so only characters up
                // to 0xFF survive.
                char len = buffer.getChar();
                StringBuilder proHeader = new StringBuilder();
                for (int j = 0; j < len; j += 2) {
                    proHeader.append((char) buffer.get());
                    buffer.get(); // skip the high byte of the UTF-16LE character
                }
                String xml = proHeader.toString();
                // 5 is the length of "<KID>". If either tag is absent, substring throws, and
                // isPlayReadyHeader treats that as not a PlayReady header.
                String base64Kid = xml.substring(xml.indexOf("<KID>") + 5, xml.indexOf("</KID>"));
                return uuidFromBase64Kid(base64Kid);
            } else {
                // Skip the length and value of records of other types
                char skipLen = buffer.getChar();
                buffer.position(buffer.position() + skipLen);
            }
        }
        // Reached when no record has type 1, including when the record count is 0.
        return null;
    }

    /**
     * Serializes a request with a single payload holding the key ID. extractWidevineKeyId reads it
     * back from payloads[0].
     */
    public static byte[] encodeWidevineRequest(byte[] keyId, String contentId, byte[] licenseToken,
                                               String providerId) {
        StreamProtocol.ServiceRequest request = new StreamProtocol.ServiceRequest();
        request.mode = 1;
        request.url = providerId;
        request.token = licenseToken;
        request.label = contentId;
        request.payloads = new byte[1][];
        request.payloads[0] = keyId;
        return com.google.protobuf.nano.MessageNano.toByteArray(request);
    }

    /**
     * Converts the given widevine header to a PlayReady header by copying the KeyID from the Widevine
     * header and serializing it back as a PlayReady WRM Header
     *
     * @param widevineData A valid Widevine header as byte array
     * @param licenseUrl   The URL to use for acquiring a license
     * @return The PlayReady WRM header as byte array or <code>null</code> if the Widevine header
     * can not be read or contains no KeyID
     */
    public static byte[] convertWidevineToPlayReady(byte[] widevineData, String licenseUrl) {
        try {
            StreamProtocol.ServiceRequest request = StreamProtocol.ServiceRequest.parseFrom(widevineData);
            return buildPlayReadyHeader(request, licenseUrl);
        } catch (com.google.protobuf.nano.InvalidProtocolBufferNanoException e) {
            Log.w(TAG, "Unable to read Widevine PSSH Header!");
            return null;
        }
    }

    /**
     * Extracts the DRM specific PSSH Data from PSSH boxes.
     *
     * @param uuid The UUID for which you want to get the PSSH
     * @param data The PSSH data
     * @return Extracted data or <code>null</code> if provided data is <code>null</code>. If no scheme
     * specific data can be extracted for the UUID, the provided data is returned unchanged.
     * @throws NullPointerException If the data is not <code>null</code> and the UUID is <code>null</code>
     */
    public static byte[] extractSchemeData(UUID uuid, byte[] data) {
        // Null data returns null before the UUID is checked, so a null UUID only fails when there
        // is data.
        if (data == null) {
            return null;
        }
        if (uuid == null) {
            throw new NullPointerException("DRM scheme can not be null!");
        }
        // use the code from Exo to extract the scheme specific PSSH data
        byte[] schemeData = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.parseSchemeSpecificData(data, uuid);
        // When no scheme-specific data is found, the input is handed back so callers always get
        // bytes.
        if (schemeData == null) {
            schemeData = data;
        }
        return schemeData;
    }


    /* Public Utility Methods */

    public static byte[] uuidToBytes(UUID uuid) {
        // Writes both halves big endian, so bytesToUuid and uuidToBytes round-trip the same 16
        // bytes.
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];

        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (msb >>> 8 * (7 - i));
        }
        // For i >= 8 the shift count 8 * (7 - i) is negative. Java uses only its low six bits for
        // a long, so i = 8 shifts by 56 and i = 15 by 0.
        for (int i = 8; i < 16; i++) {
            buffer[i] = (byte) (lsb >>> 8 * (7 - i));
        }

        return buffer;
    }

    /**
     * The decoded bytes are not length-checked before bytesToUuid.
     */
    public static UUID uuidFromBase64(String uuid) {
        byte[] fromBase = Base64.decode(uuid, Base64.DEFAULT);
        return bytesToUuid(fromBase);
    }

    /**
     * Reads the first 16 bytes big endian. Extra bytes are ignored, and fewer than 16 throw
     * BufferUnderflowException.
     */
    public static UUID bytesToUuid(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long msb = buffer.getLong();
        long lsb = buffer.getLong();
        return new UUID(msb, lsb);
    }


    /**
     * Returns the Security level of the specified {@link DrmType}.
     * <p>
     * The levels are determined once and cached:
     * <ul>
     * <li>{@link DrmType#Oma} gets {@link SecurityLevel#SOFTWARE} if it is supported.</li>
     * <li>On API 18 and above the levels of Widevine and Playready are read from the
     * "securityLevel" property of a media DRM instance for each supported scheme.</li>
     * <li>On Amazon Fire TV devices Playready is reported as {@link SecurityLevel#SECURE_MEDIA_PATH}.</li>
     * </ul>
     *
     * @param drmType The DRM type to query
     * @return The Security level of the given DRM type or <code>null</code> if no level is known
     * for the given {@link DrmType}.
     */
    @SuppressWarnings("deprecation")
    public static SecurityLevel getSecurityLevel(DrmType drmType) {
        // The cache is filled on the first call and never refreshed.
        synchronized (LOCK) {
            if (levelCache == null) {
                // Capacity 3 matches the three DRM types that can be stored.
                levelCache = new android.support.v4.util.SimpleArrayMap<>(3);
                if (isSchemeSupported(DrmType.Oma)) {
                    levelCache.put(DrmType.Oma, SecurityLevel.SOFTWARE);
                }
                if (Build.VERSION.SDK_INT >= 18) {
                    // Types whose probe fails get no entry, so this method returns null for them.
                    SecurityLevelProbe.populateSecurityLevels(levelCache);
                }

                // Applied after probing, so this value wins over any probed Playready level.
                if(Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
                    // Fire TV devices report Playready as secure media path
                    levelCache.put(DrmType.Playready, SecurityLevel.SECURE_MEDIA_PATH);
                }
            }
            return levelCache.get(drmType);
        }
    }

    /**
     * Returns all supported Schemes {@link DrmUtil#isSchemeSupported(DrmType)}.
     */
    public static List<DrmType> getSupportedSchemes() {
        synchronized (LOCK) {
            // Computed once. An Oma registration made after the first call is not picked up.
            if (supportedSchemes == null) {
                supportedSchemes = new ArrayList<>();
                // Below API 18 only Oma can be listed. The list order is always Widevine,
                // Playready, Oma.
                if (Build.VERSION.SDK_INT >= 18 && MediaCrypto.isCryptoSchemeSupported(SdkUtils.drmUuidPrimary)) {
                    supportedSchemes.add(DrmType.Widevine);
                }
                if (Build.VERSION.SDK_INT >= 18 && MediaCrypto.isCryptoSchemeSupported(SdkUtils.drmUuidSecondary)) {
                    supportedSchemes.add(DrmType.Playready);
                }
                if (PlayerSDK.isDrmRegistered(DrmType.Oma)) {
                    supportedSchemes.add(DrmType.Oma);
                }
            }
            // Callers get a read-only view of the cached list.
            return Collections.unmodifiableList(supportedSchemes);
        }
    }

    /**
     * Checks if the given DRM scheme is supported on the device or if the device has a registered sw
     * implementation in case of {@link DrmType#Oma}.
     * <p>
     * <b>This method does not distinguish between HW and SW implementations!
     * It just returns if there IS an implementation.</b> To check if an implementation is based on Hardware
     * or Software support, use {@link #getSecurityLevel(DrmType)}
     */
    public static boolean isSchemeSupported(DrmType drmType) {
        return getSupportedSchemes().contains(drmType);
    }

    /**
     * Extracts the keyID from the protobuf encoded Widevine header
     * asserted by {@link #isWidevineHeader(byte[])} and returns it as a JAVA UUID.
     *
     * @param wideVineHeader The protobuf encoded Widevine header
     * @return The key id as UUID or <code>null</code> if the header contains no key id or can
     * not be parsed
     */
    public static UUID extractWidevineKeyId(byte[] wideVineHeader) {
        try {
            StreamProtocol.ServiceRequest request = StreamProtocol.ServiceRequest.parseFrom
                    (wideVineHeader);
            // A header without payloads yields null, as does one that fails to parse.
            if (request.payloads != null && request.payloads.length > 0) {
                return bytesToUuid(request.payloads[0]);
            }
        } catch (com.google.protobuf.nano.InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "Unable to parse Widevine header from given data!");
        }
        return null;
    }

    public static boolean isWidevineHeader(byte[] data) {
        try {
            StreamProtocol.ServiceRequest request = StreamProtocol.ServiceRequest.parseFrom(data);
            return request != null;
        } catch (com.google.protobuf.nano.InvalidProtocolBufferNanoException e) {
            // we expect this, since it will happen if the data does not match the pattern
        }
        return false;
    }

    public static boolean isPlayReadyHeader(byte[] data) {
        // Any exception from parsing, including malformed input, means the data is not a PlayReady
        // header.
        try {
            UUID uuid = parseKidFromPssh(data);
            return uuid != null;
        } catch (Exception e) {
            // the data is not a PlayReady header
        }
        return false;
    }

    static byte[] buildPlayReadyHeader(StreamProtocol.ServiceRequest request, String licenseUrl) {
        // The PlayReady KID comes from the first Widevine payload. Without one no header can be
        // built.
        if (request.payloads == null || request.payloads.length == 0) {
            Log.e(TAG, "No KeyID found in Widevine header! Can not create Playready Header");
            return null;
        }
        if (request.payloads.length > 1) {
            Log.w(TAG, "More than one KeyID found in Widevine Header! Using only the first one!");
        }
        // The XML template to insert the KID and the URL
        String xml = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\">" + "<DATA>" + "<PROTECTINFO>" + "<KEYLEN>16</KEYLEN>" + "<ALGID>AESCTR</ALGID>" + "</PROTECTINFO>" + "<KID>" + Base64.encodeToString(swapUuidByteOrder(request.payloads[0]), Base64.NO_WRAP) + "</KID>" + "<LA_URL>" + licenseUrl + "</LA_URL>" + "</DATA>" + "</WRMHEADER>";
        byte[] bytes = xml.getBytes();

        // PlayReady object: total size, record count, record type, record length and the
        // UTF-16LE encoded XML
        int dataLength = bytes.length;
        // The header is 4 bytes size, 2 record count, 2 record type and 2 record length, so 10
        // bytes, plus two bytes per XML byte. A 300-byte XML gives 610 bytes in total with a
        // record length of 600.
        int securityDatLength = dataLength * 2 + 10;
        ByteBuffer buffer = ByteBuffer.allocate(securityDatLength);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(securityDatLength); // 4 bytes
        buffer.putShort((short) 1); // 2 bytes
        buffer.putShort((short) 1); // 2 bytes
        // The record length must fit 16 bits. parseKidFromPssh reads it back as an unsigned char.
        buffer.putShort((short) (dataLength * 2)); // 2 bytes
        for (int k = 0; k < bytes.length; k++) {
            // Each byte becomes a UTF-16LE code unit with a zero high byte.
            buffer.put(bytes[k]);
            buffer.put((byte) 0);
        }
        return buffer.array();
    }

    /**
     * With keep-alive enabled, Widevine is asked to run at L3. If that fails, a fresh instance
     * without the forced level is returned.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static ThrottledMediaDrm createMediaDrm(UUID uuid) throws UnsupportedSchemeException,
            com.google.android.exoplayer2.drm.UnsupportedDrmException {
        ThrottledMediaDrm drm;
        drm = ThrottledMediaDrm.getInstance(uuid);
        if (SdkUtils.drmUuidPrimary.equals(uuid) && PlayerSDK.keepAliveEnabled) {
            // try to force revert to L3 for Widevine and handle devices
            // which do not support it (or L3)
            try {
                drm.setPropertyString("securityLevel", "L3");
            } catch (Exception e) {
                Log.e(TAG, "Unable to force Widevine L3: " + e.getMessage());
                drm = ThrottledMediaDrm.getInstance(uuid);
            }
        }
        return drm;
    }

    /**
     * Reverses bytes 0 to 3 and swaps 4/5 and 6/7. For example, 00 01 02 03 04 05 06 07 becomes 03
     * 02 01 00 05 04 07 06, and bytes 8 to 15 stay the same. Applying it twice restores the input.
     * The input needs at least 16 bytes.
     */
    private static byte[] swapUuidByteOrder(byte[] uuid) {
        byte[] newArr = new byte[16];
        System.arraycopy(uuid, 0, newArr, 0, 16);
        // reverse bytes 0 to 3, swap bytes 4 and 5 as well as 6 and 7
        newArr[0] = uuid[3];
        newArr[1] = uuid[2];
        newArr[2] = uuid[1];
        newArr[3] = uuid[0];
        newArr[4] = uuid[5];
        newArr[5] = uuid[4];
        newArr[6] = uuid[7];
        newArr[7] = uuid[6];
        return newArr;
    }
}
