/*
 * Provides the shared base for an EPUB or PDF book viewer: it keeps the path, password and start
 * position, decides how a book gets opened, and then hands rendering to the subclass through
 * openFileSpecific. A plain file is opened directly. For an .lcpl license file, the LCP service
 * parses the license, Ion downloads the linked publication into the license's directory, the
 * license is injected into that copy, and the copy is opened. The LCP service calls back into the
 * status-document and CARE authentication flows, which share m_license and m_path, post their work
 * to the UI thread, and report outcomes to the host through OnBookEvents.onOpenResult. The
 * abstract methods define the reader controls each format must supply.
 */
package com.norveren.care_android_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.radaee.reader.PDFViewFrag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.readium.sdkforcare.android.EPub3;
import org.readium.sdkforcare.android.SdkErrorHandler;
import org.readium.sdkforcare.lcp.CareAuthenticationProcessing;
import org.readium.sdkforcare.lcp.CredentialHandler;
import org.readium.sdkforcare.lcp.DoneCallback;
import org.readium.sdkforcare.lcp.License;
import org.readium.sdkforcare.lcp.NetProvider;
import org.readium.sdkforcare.lcp.Service;
import org.readium.sdkforcare.lcp.ServiceFactory;
import org.readium.sdkforcare.lcp.StatusDocumentHandler;
import org.readium.sdkforcare.lcp.StatusDocumentProcessing;
import org.readium.sdkforcare.lcp.StorageProvider;

/**
 * Also acts as the SdkErrorHandler that downloadAndOpenSelectedBook installs while the LCP service
 * parses a license, so severe parser errors end up in m_current_result and m_current_reason.
 */
public abstract class Care_Book extends android.databinding.BaseObservable implements SdkErrorHandler {

    private final String LOG_TAG = "Care_Book";

    /**
     * Sets the static quiet flag on five viewer classes at once, so passing true turns their
     * logging on and false silences them.
     */
    public static void setDebug(boolean isDebug){
        WebViewFragment.quiet = !isDebug;
        WebViewCompute.quiet = !isDebug;
        Care_EPUB.quiet = !isDebug;
        Care_PDF.quiet = !isDebug;
        PDFViewFrag.quiet = !isDebug;
    }

    /**
     * Host callbacks through which every open, download, pagination, search, selection and
     * navigation outcome is delivered; the only method here that returns a value is onTouch.
     */
    public interface OnBookEvents {
        void onOpenResult(Care_Book.OpenResult result, String message);
        void onPaginationEvent(Care_Book.PaginationEvent event);
        void onSearchStatus (Care_Book.SearchEvent event, List<SearchResult> results);
        void onDownloadProgress(float progress);
        void onViewCreated(View view);
        void onTextSelection(String selection);
        void onPageChanged(Care_Position index, Care_Chapter chapter);
        void onAnnotationClicked (Care_Annotation annotation);
        boolean onTouch(View v, MotionEvent ev);
    }
    /**
     * Outcomes passed to onOpenResult. DO_CARE_AUTHENTICATION asks the host to collect credentials
     * or a token and pass them to one of the continueCareAuthentication methods.
     */
    public enum OpenResult{
        OK,
        ERROR_OPENING_FILE,
        ERROR_BAD_PASSWORD,
        DO_CARE_AUTHENTICATION,
        DOWNLOADING_BOOK_STARTING,
        DOWNLOADING_BOOK_OK,
        DOWNLOADING_BOOK_ERROR,
        INACTIVE_LICENSE_ERROR,
        EXPIRED_LICENSE_ERROR
    }
    public enum SearchEvent {
        SEARCH_PROCESS_STARTING,
        SEARCH_PROCESS_PARTIAL_DATA,
        SEARCH_PROCESS_ENDED,
        SEARCH_PROCESS_CANCELED
    }
    public enum PaginationEvent{
        PAGINATION_PROCESS_STARTING,
        PAGINATION_PROCESS_ENDED,
        PAGINATION_OK
    }
    public enum Color {
        BLACK,
        WHITE,
        SEPIA,
    }
    public enum BookType{
        EPUB,
        PDF
    }

    /**
     * May be null; most listener calls below check it first.
     */
    protected OnBookEvents m_listener;

    /**
     * Path to the book or to its .lcpl license. Once a download succeeds, or an earlier download
     * is found on disk, it is replaced with the downloaded file's path, so the extension checks
     * below stop seeing "lcpl" from then on.
     */
    protected String m_path;
    /**
     * Start position that openFile stores for the subclass to use when it opens the book.
     */
    protected Care_Position m_position;
    /**
     * Never null after openFile, which turns a null password into an empty string; a non-empty
     * value is used as a fallback for decrypting the license after CARE authentication fails.
     */
    protected String m_password;
    protected Context m_context;
    protected Activity m_activity;
    protected boolean m_bookOpened;
    protected boolean m_automatic_pagination;

    /**
     * Defaults to OK with an empty reason; handleSdkError only ever moves these to
     * ERROR_OPENING_FILE and the parser's message.
     */
    protected OpenResult m_current_result = OpenResult.OK;
    protected String m_current_reason = "";

    // LCP Handling
    private CareAuthenticationProcessing m_CareAuthenticationProcessing;
    /**
     * Current status-document flow. A new launch cancels the previous one, and doRenew and
     * doReturn depend on it existing.
     */
    private StatusDocumentProcessing m_StatusDocumentProcessing;
    protected Service m_lcpservice;
    /**
     * License shared by the download, status-document and authentication flows; it is set either
     * by openLicense or by the service's handler callbacks.
     */
    protected License m_license;
    /**
     * The pending publication download. Setting this to null works as a cancellation marker that
     * the progress and completion callbacks check before doing anything.
     */
    private Future<Response<InputStream>> m_request = null;

    public Care_Book(Activity activ, Care_Book.OnBookEvents listener, String path){
        m_activity = activ;
        m_context = activ;
        m_listener = listener;
        m_path = path;

        try {
            InputStream is = m_context.getAssets().open("lcp_forcare/lcp.crt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String certs_all = new String(buffer, "UTF-8");
            String[] bits = certs_all.split("-----END CERTIFICATE-----");
            String certs = "";
            for (String str1 : bits) {
                str1.replace( "\n", "" );
                str1.replace( "\r", "" );
                str1.replace( "-----BEGIN CERTIFICATE-----", "" );
                str1.replace( "-----END CERTIFICATE-----", "" );
                certs.concat(str1);
                Log.d(LOG_TAG, "Add Certificate: "+str1);
            }
        } catch (IOException ex) {
            Log.d(LOG_TAG, "Exception while getting certificate from assets : "+ex);
        }
        // The credential handler fires when a license needs a user key, and the status-document
        // handler fires when the license status must be checked. Each one records the license and
        // starts its flow on the UI thread.
        m_lcpservice = ServiceFactory.build("", new StorageProvider(m_context.getApplicationContext()), new NetProvider(m_context.getApplicationContext(), m_activity), new CredentialHandler() {
            @Override
            public void decrypt(final License lic) {
                Log.d(LOG_TAG, "CredentialHandler:decrypt");
                m_license = lic;
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        launchCareAuthenticationProcessing();
                    }
                });
            }
        }, new StatusDocumentHandler() {
            @Override
            public void process(final License lic) {
                Log.d(LOG_TAG, "CredentialHandler:process");
                m_license = lic;
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        launchStatusDocumentProcessing();
                    }
                });
            }
        });

    }

    /**
     * Cancels any status-document flow already running before starting a new one, so only the
     * latest flow's completion can reopen the book.
     */
    public void launchStatusDocumentProcessing() {
        Log.d(LOG_TAG, "launchStatusDocumentProcessing()");
        if (m_StatusDocumentProcessing != null) {
            m_StatusDocumentProcessing.cancel();
            m_StatusDocumentProcessing = null;
        }
        m_StatusDocumentProcessing = new StatusDocumentProcessing(m_context, m_lcpservice, m_path, m_license, mDeviceIDManager);
        m_StatusDocumentProcessing.start(new StatusDocumentProcessing.Listener(m_StatusDocumentProcessing) {
            @Override
            public void onStatusDocumentProcessingComplete_(final StatusDocumentProcessing lsd) {
                Log.d(LOG_TAG, "onStatusDocumentProcessingComplete()");
                // Returns early if the field was cleared or this run was cancelled, which keeps a
                // stale completion from opening the book.
                if (m_StatusDocumentProcessing == null) {
                    return;
                }
                if (lsd.wasCancelled()) {
                    return;
                }
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An uninitialized status document is treated like an active one. An
                        // initialized but inactive license is reported as INACTIVE_LICENSE_ERROR
                        // and stops the open when a listener is set.
                        if (!lsd.isInitialized() || lsd.isActive()) {
                            Log.d(LOG_TAG, "The license is active (or lsd is not initialized), everything is OK");
                        } else {
                            if (m_listener != null){
                                m_listener.onOpenResult(OpenResult.INACTIVE_LICENSE_ERROR, "The license is not active");
                                Log.e(LOG_TAG, "The license is not active");
                                return;
                            }
                        }

                        // When the status document is loaded and no license update is pending, the
                        // book is opened right away.
                        if (lsd.isInitialized() && !lsd.hasLicenseUpdatePending()) {
                            openFileSpecific();
                            return;
                        }

                        // Otherwise a still-unresolved .lcpl path is only logged, while any other
                        // path is reopened so that the updated license applies.
                        final String fileExt = FilenameUtils.getExtension(m_path);
                        if (fileExt.equals("lcpl")) {
                            Log.e(LOG_TAG, "onStatusDocumentProcessingComplete: we should not have a lcpl file here");
                        }
                        else{
                            Log.d(LOG_TAG, "onStatusDocumentProcessingComplete: reopen book");
                            openFileSpecific();
                        }
                    }
                });
            }
        });
    }

    // CARE specific Code

    StatusDocumentProcessing.IDeviceIDManager mDeviceIDManager = new StatusDocumentProcessing.IDeviceIDManager() {

        // Both the preference file and the key inside it use this name, so the device ID sits in a
        // file of its own.
        private final String PREF_KEY_DEVICE_ID = "READIUM_LCP_LSD_DEVICE_ID";
        // Prefix for per-key check entries; each key gets its own preference file named prefix
        // plus key.
        private final String PREF_KEY_DEVICE_ID_CHECK = "READIUM_LCP_LSD_DEVICE_ID_CHECK_";

        @Override
        public String getDeviceID() {
            Log.d(LOG_TAG, "getDeviceID()");

            // Generates a random UUID the first time and commits it, so every later call returns
            // the same ID for this app install.
            SharedPreferences preferences = m_context.getSharedPreferences(PREF_KEY_DEVICE_ID, 0);
            String deviceId = preferences.getString(PREF_KEY_DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREF_KEY_DEVICE_ID, deviceId);
                editor.commit();
            }
            return deviceId;
        }

        @Override
        public String checkDeviceID(String key) {
            Log.d(LOG_TAG, "checkDeviceID()");
            // Returns the device ID recorded for this key, or null if recordDeviceID has not been
            // called with this key yet.
            String theKey = PREF_KEY_DEVICE_ID_CHECK + key;
            SharedPreferences preferences = m_context.getSharedPreferences(theKey, 0);
            return preferences.getString(theKey, null);
        }

        @Override
        public void recordDeviceID(String key) {
            Log.d(LOG_TAG, "recordDeviceID()");
            String theKey = PREF_KEY_DEVICE_ID_CHECK + key;
            SharedPreferences preferences = m_context.getSharedPreferences(theKey, 0);
            SharedPreferences.Editor editor = preferences.edit();
            // Stores the current device ID under the key, calling getDeviceID, which creates the
            // ID if none exists yet.
            editor.putString(theKey, getDeviceID());
            editor.commit();
        }

        @Override
        public String getDeviceNAME() {
            return "AndroidDevice";
        }

    };
    /**
     * Builds a fresh CARE authentication flow for the current license and starts it. Its decrypt
     * callback asks the host for credentials, and the host then answers through
     * continueCareAuthenticationWithCredentials or continueCareAuthenticationWithToken.
     */
    public void launchCareAuthenticationProcessing() {

        m_CareAuthenticationProcessing = new CareAuthenticationProcessing(m_context, m_lcpservice, m_path,  m_license, mDeviceIDManager, new CredentialHandler() {
            @Override
            public void decrypt(final License lic) {
                Log.d(LOG_TAG, "launchCareAuthenticationProcessing()-decrypt(): need to get CARE credentials");
                if (m_listener != null) {
                    String hint = lic.getCareAuthenticationHint();
                    m_listener.onOpenResult(Care_Book.OpenResult.DO_CARE_AUTHENTICATION, hint);
                }
            }
        } , new DoneCallback() {
            @Override
            public void Done(boolean success) {
                // On success, the user key from CARE decrypts the license. If decryption works the
                // book opens; otherwise ERROR_OPENING_FILE is reported. A null key does nothing.
                if (success) {
                    String key = m_CareAuthenticationProcessing.getUserKey();
                    if (key != null) {
                        m_license.decryptByUserKey(key);
                        if (!m_license.isDecrypted()) {
                            m_listener.onOpenResult(OpenResult.ERROR_OPENING_FILE, "Unable to decrypt book with user key retrieved by CARE authentication");
                        }
                        else{
                            openFileSpecific();
                        }
                    }
                } else {
                    // On failure, any error is reported first. A retry request then asks the host
                    // for credentials again; without a retry, a non-empty password is tried as the
                    // decryption passphrase, and a wrong one yields ERROR_BAD_PASSWORD.
                    if (m_CareAuthenticationProcessing.isError()) {
                        if (m_listener != null) {
                            m_listener.onOpenResult(OpenResult.ERROR_OPENING_FILE, "Error in CARE authentication process: "+m_CareAuthenticationProcessing.getErrorMessage());
                        }
                    }
                    if (m_CareAuthenticationProcessing.getShouldRetry()) {
                        Log.d(LOG_TAG, "launchCareAuthenticationProcessing()-done(): retry & get CARE credentials");
                        if (m_listener != null) {
                            String hint = m_license.getCareAuthenticationHint();
                            m_listener.onOpenResult(OpenResult.DO_CARE_AUTHENTICATION, hint);
                        }
                    } else if (m_password != null && m_password.length() > 0) {
                        m_license.decrypt(m_password);
                        if (!m_license.isDecrypted()) {
                            if (m_listener != null) {
                                m_listener.onOpenResult(OpenResult.ERROR_BAD_PASSWORD, "");
                            }
                        }
                        else{
                            openFileSpecific();
                        }
                    }
                }
            }
        });

        m_CareAuthenticationProcessing.start();
    }

    /**
     * Callable only after launchCareAuthenticationProcessing has created the flow, since the field
     * is null until then.
     */
    public void continueCareAuthenticationWithCredentials(String user, String pass) {
        m_CareAuthenticationProcessing.continueWithCredentials(user, pass);
    }

    public void continueCareAuthenticationWithToken(String token) {
        m_CareAuthenticationProcessing.continueWithToken(token);
    }

    // open the file and launch it
    public void openFile(String pass, Care_Position index, boolean isRedownload, boolean autoPagination){
        // Clears the opened flag and stores the options before choosing a path. A .lcpl license
        // goes through download-and-open; any other file is handed straight to the subclass.
        m_password = pass;
        m_bookOpened = false;
        m_automatic_pagination = autoPagination;
        if (m_password == null){
            m_password = "";
        }
        m_position = index;
        final String fileExt = FilenameUtils.getExtension(m_path);
        if (fileExt.equals("lcpl")) {
            downloadAndOpenSelectedBook(isRedownload);
        } else {
            openFileSpecific();
        }
    }

    /**
     * The downloaded copy sits next to the license, and its name is the license's full file name
     * plus the extension for this book type, for example /books/a.lcpl becomes /books/a.lcpl.epub
     * for an EPUB subclass.
     */
    private File getDownloadedFilePath() {
        File file =  new File(m_path);
        File file_parent = file.getParentFile();

        String epubext;
        switch (getBookType()) {
            case EPUB:
                epubext = ".epub";
                break;
            case PDF:
                epubext = ".pdf";
                break;
            default:
                epubext = ".unknown";
        }

        return new File(file_parent, file.getName() + epubext);
    }
    /**
     * Only .lcpl license paths count as downloadable.
     */
    public boolean isDownloadable(){
        final String fileExt = FilenameUtils.getExtension(m_path);
        return fileExt.equals("lcpl");
    }
    /**
     * For a path that is not .lcpl, this returns false even when that file exists, because only
     * license-backed copies count as downloaded.
     */
    public boolean isDownloaded(){
        final String fileExt = FilenameUtils.getExtension(m_path);
        if (!fileExt.equals("lcpl")) {
            return false;
        }
        return getDownloadedFilePath().exists();
    }
    /**
     * Deletes only the downloaded copy next to a license, never the license itself or a
     * non-license book.
     */
    public void deleteMedia(){
        final String fileExt = FilenameUtils.getExtension(m_path);
        if (!fileExt.equals("lcpl")) {
            return;
        }
        File file = getDownloadedFilePath();
        file.delete();
    }

    /**
     * A true return only means the renew request was sent; the result reaches just the log. It
     * returns false without a status-document flow, or when the license is inactive or offers no
     * renew link.
     */
    public boolean doRenew() {
        if (m_StatusDocumentProcessing == null) {
            Log.e(LOG_TAG, "doRenew: !m_statusDocumentProcessing");
            return false;
        }

        if (!m_StatusDocumentProcessing.isActive()) {
            Log.e(LOG_TAG, "doRenew: !m_StatusDocumentProcessing.isActive");
            return false;
        }

        if (!m_StatusDocumentProcessing.hasRenewLink()) {
            Log.e(LOG_TAG, "doRenew: !m_StatusDocumentProcessing.hasRenewLink");
            return false;
        }

        m_StatusDocumentProcessing.doRenew(new DoneCallback() {
            @Override
            public void Done(boolean result) {
                Log.d(LOG_TAG, "doRenew: result="+result);
            }
        });
        return true;
    }

    /**
     * Same checks and contract as doRenew, but it uses the return link and sends a return request.
     */
    public boolean doReturn() {
        if (m_StatusDocumentProcessing == null) {
            Log.e(LOG_TAG, "doRenew: !m_statusDocumentProcessing");
            return false;
        }

        if (!m_StatusDocumentProcessing.isActive()) {
            Log.e(LOG_TAG, "doRenew: !m_StatusDocumentProcessing.isActive");
            return false;
        }

        if (!m_StatusDocumentProcessing.hasReturnLink()) {
            Log.e(LOG_TAG, "doRenew: !m_StatusDocumentProcessing.hasReturnLink");
            return false;
        }

        m_StatusDocumentProcessing.doReturn(new DoneCallback() {
            @Override
            public void Done(boolean result) {
                Log.d(LOG_TAG, "doReturn: result="+result);
            }
        });
        return true;
    }

    /**
     * Reads the whole license file as UTF-8 and parses it with this object installed as the SDK
     * error handler. The handler is removed afterwards, so errors from parsing are captured only
     * during this call.
     */
    private void downloadAndOpenSelectedBook(boolean isRedownload) {
        InputStream lcpl_stream;
        try {
            lcpl_stream = new FileInputStream(m_path);
        } catch (FileNotFoundException e1) {
            if (m_listener != null) {
                m_listener.onOpenResult(Care_Book.OpenResult.ERROR_OPENING_FILE, "Unable to find LCPL license");
            }
            return;
        }
        String lcpl = null;
        try {
            int size = lcpl_stream.available();
            byte[] buffer = new byte[size];
            lcpl_stream.read(buffer);
            lcpl_stream.close();
            lcpl = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            if (m_listener != null) {
                m_listener.onOpenResult(Care_Book.OpenResult.ERROR_OPENING_FILE, "LCP EPUB license failed to initiate");
            }
            return;
        }
        EPub3.setSdkErrorHandler(this);
        m_license = m_lcpservice.openLicense(lcpl);
        EPub3.setSdkErrorHandler(null);
        if (m_license == null) {
            if (m_listener != null) {
                m_listener.onOpenResult(Care_Book.OpenResult.ERROR_OPENING_FILE, "LCP EPUB license failed to initiate");
            }
            return;
        }

        final File outputFile = getDownloadedFilePath();
        final String downloaded_book_path = outputFile.getAbsolutePath();
        final String downloaded_book_name = outputFile.getName();

        // An existing copy is reused unless a redownload is forced, in which case it is deleted
        // and fetched again.
        if (outputFile.exists()) {
            Log.d(LOG_TAG, "Book file already downloaded");
            if (!isRedownload) {
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        m_path = downloaded_book_path;
                        openFileSpecific();
                    }
                });
                return;
            } else{
                Log.d(LOG_TAG, "But the app has asked to force redownload");
                outputFile.delete();
            }
        }

        final String url = m_license.getLink_Publication();
        // A previous download is detached before it is cancelled, so that its callbacks see a null
        // m_request and return without doing anything.
        if (m_request != null) {
            Future<Response<InputStream>> reqTmp = m_request;
            m_request = null;
            reqTmp.cancel();
        }

        // Builds the Accept-Language header from the device locale with English fallbacks, for
        // example fr_FR becomes "fr-FR,en-US;q=0.7,en;q=0.5".
        final String acceptLang = getCurrentLocale().toString().replace('_', '-') + ",en-US;q=0.7,en;q=0.5";

        if (m_listener != null) {
            m_listener.onOpenResult(Care_Book.OpenResult.DOWNLOADING_BOOK_STARTING, "");
            m_listener.onDownloadProgress(0.0f);
        }
        m_request = Ion.with(m_context).load("GET", url)
                .setLogging("Readium Ion", Log.VERBOSE)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (m_request == null) {
                            return;
                        }
                        // When the reported total is below the downloaded count, the total is set
                        // to twice the count, which pins progress at 0.5. For example, 300 bytes
                        // downloaded of a reported 200 gives a total of 600 and a value of 0.5.
                        if (total < downloaded) {
                            total = downloaded * 2; // HACK
                        }
                        final float val = ((float) downloaded) / ((float) total);
                        Log.d(LOG_TAG, "Request progress: value="+val+" downloaded="+downloaded+" total="+total);
                        if (m_listener != null) {
                            m_listener.onDownloadProgress(val);
                        }
                    }
                })
                .setTimeout(6 * 1000)
                .setHeader("Accept-Language", acceptLang)
                .asInputStream()
                .withResponse()
                .setCallback(new FutureCallback<Response<InputStream>>() {
                    @Override
                    public void onCompleted(Exception e, Response<InputStream> result) {
                        // A null m_request means this download was superseded or cancelled, so its
                        // result is ignored.
                        if (m_request == null) {
                            // this can happen when cancel invoked (in the unlikely event that this is false, it should nevertheless not cause any problem)
                            return;
                        }
                        m_request = null;

                        InputStream stream = null;
                        if (result != null) {
                            stream = result.getResult();
                        }
                        int httpCode = 0;
                        if (result != null) {
                            httpCode = result.getHeaders().code();
                        }

                        // Writes the body to disk only when there is no exception, a stream is
                        // present and the status is 2xx. Any other outcome deletes the file and
                        // reports DOWNLOADING_BOOK_ERROR, but only when a listener is set.
                        if (e == null && stream != null && httpCode >= 200 && httpCode < 300) {
                            try {
                                FileOutputStream fileStream = new FileOutputStream(outputFile);
                                int contentLength_ = 0;
                                try {
                                    // A missing or unparseable Content-Length leaves the value at
                                    // 0, which the first chunk then raises to twice the bytes
                                    // read.
                                    contentLength_ = Integer.parseInt(result.getHeaders().getHeaders().get("Content-Length"));
                                } catch (Exception err) {
                                    // Ignored
                                }
                                int bytesRead = 0;
                                byte[] buffer = new byte[16 * 1024];
                                int currBytesRead;
                                while ((currBytesRead = stream.read(buffer)) > 0) {
                                    bytesRead += currBytesRead;
                                    fileStream.write(buffer, 0, currBytesRead);

                                    if (contentLength_ < bytesRead) {
                                        contentLength_ = bytesRead * 2; // HACK
                                    }
                                    // This ratio only goes to the log; listeners just get 1.0 once
                                    // the copy is complete.
                                    final float val = ((float) bytesRead) / ((float) contentLength_);
                                    Log.d(LOG_TAG, "Callback progress: val=" + val + " total=" + bytesRead + " length=" + contentLength_);
                                }

                                stream.close();
                                fileStream.flush();
                                fileStream.close();

                                if (m_listener != null) {
                                    m_listener.onDownloadProgress(1.0f);
                                    m_listener.onOpenResult(Care_Book.OpenResult.DOWNLOADING_BOOK_OK, "OK");
                                }
                                // Writes the license into the downloaded publication so that it
                                // can be opened as a protected book.
                                m_lcpservice.injectLicense(outputFile.getAbsolutePath(), m_license);

                                // Half a second later, on the UI thread, m_path is switched to the
                                // downloaded copy and the subclass opens it.
                                Timer timer1 = new Timer();
                                timer1.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        m_activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                m_path = downloaded_book_path;
                                                openFileSpecific();
                                            }
                                        });

                                    }
                                }, 500);
                            } catch (Exception ex) {
                                m_listener.onOpenResult(Care_Book.OpenResult.DOWNLOADING_BOOK_ERROR, "Exception while downloading book");
                                ex.printStackTrace();
                                // Remove the partially written file
                                outputFile.delete();
                            }
                        } else if (m_listener != null) {
                            outputFile.delete();
                            m_listener.onDownloadProgress(1.0f);
                            m_listener.onOpenResult(Care_Book.OpenResult.DOWNLOADING_BOOK_ERROR, "Error downloading book");
                        }
                    }
                });
    }
    @TargetApi(Build.VERSION_CODES.N)
    private Locale getCurrentLocale(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return m_context.getResources().getConfiguration().getLocales().get(0);
        } else{
            return m_context.getResources().getConfiguration().locale;
        }
    }
    @Override
    public boolean handleSdkError(String message, boolean isSevere) {
        Log.d(LOG_TAG, "handleSdkError: message="+message+" isSevere="+isSevere);
        if (isSevere) {
            m_current_result = Care_Book.OpenResult.ERROR_OPENING_FILE;
            m_current_reason = message;
        }
        return true;
    }


    // Book Type (PDF or EPUB)
    public abstract Care_Book.BookType getBookType();

    // Book or chapter Informations
    public abstract String getTitle();
    public abstract String getSubtitle();
    public abstract int getPageCount();
    public abstract List<Care_Chapter> getTOC();

    // PAGINATION
    public abstract boolean getPaginationStatus();

    // Positions and Rendering
    public abstract Care_Position currentPosition();
    public abstract void goToPosition(Care_Position index);
    public abstract void convertPageToCfi(int page, Page2CFI_Callback callback);
    public abstract void convertCFIToPage(Care_CFI cfi, CFI2Page_Callback callback);
    public abstract Fragment getFragment();
    /**
     * Opens the book at m_path with m_password and m_position. It is the final step of every open
     * path above, whether the book is plain, reused, freshly downloaded or just decrypted.
     */
    public abstract void openFileSpecific();

    // Page control
    public abstract void openPageLeft();
    public abstract void openPageRight();

    // Highlighter Control
    public abstract Care_Annotation addAnnotation(String typeID);
    public abstract String getSelectedText();
    public abstract List<Care_Annotation> getAnnotations();
    public abstract boolean removeAnnotation(Care_Annotation annot);
    /**
     * Tears down the fragment that getFragment provides.
     */
    public abstract void deleteFragment();
    public abstract void cancelAnnotation();

    // Appearance
    public abstract int getFontSize();
    public abstract void setFontSize(int size);
    public abstract boolean isCapableFontSize();

    public abstract int getColumns();
    public abstract void setColumns(int cols);
    public abstract boolean isCapableColumns();

    public abstract Care_Book.Color getColors();
    public abstract void setColors(Care_Book.Color color);

    public abstract int getBorderSize();
    public abstract void setBorderSize(int size);
    public abstract boolean isCapableBorderSize();

    // Bookmarks
    public abstract List<Care_Bookmark> getBookmarks();
    public abstract List<Care_Bookmark> getBookmarksForChapter(Care_Chapter chapter);
    public abstract List<Care_Bookmark> getBookmarksForCurrentPage();
    public abstract Care_Bookmark addBookmark(String name, Care_Position position);
    public abstract boolean removeBookmark(Care_Bookmark bookmark);

    // Search
    public abstract void searchBook(String toSearch);
    public abstract void endSearch();
    public abstract void cancelSearch();

    // Network
    public abstract void disableExternalLinks(boolean Value);

    /**
     * Releases the book's resources once reading ends.
     */
    public abstract void close();
}
