/*
 * Keeps summary details of the form definition files in the form directory, both in memory and as
 * JSON in the private "appcache" preferences, and loads full definitions by id or by name.
 * getAllFormDetails builds the map lazily from each file's root Form element, saves it, and tells
 * FormListListeners, first with an empty event and then with the loaded list. A null map means
 * nothing is loaded. clearCache sets the map back to null and drops the stored copy, and once
 * attachToReferenceUpdates is called, a reference update clears and rebuilds it on a background
 * thread. Changes of auth validity recompute each entry's access flag, and every write to the map
 * happens under cacheLock.
 */
package com.renvaro.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.renvaro.util.GlobFileFilter;
import com.renvaro.common.FileUtils;
import com.renvaro.common.Pair;
import com.renvaro.common.StringUtils;
import com.renvaro.common.ValueEvent;
import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.forms.FormDefinition;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.business.referenceupdate.ReferenceUpdateEvent;
import com.renvaro.business.referenceupdate.ReferenceUpdateListener;
import com.renvaro.business.referenceupdate.ReferenceUpdateService;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.core.FileLocator;
import com.renvaro.forms.structure.FormDocument;
import com.renvaro.logging.Logger;
import com.renvaro.services.identity.Permission;
import com.renvaro.services.logging.LogLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers with AuthManager on construction, so validity changes reach onValidityChanged;
 * reference updates arrive only after attachToReferenceUpdates.
 */
public class FormCache implements AuthListener, ReferenceUpdateListener
{
    private static final String TAG = FormCache.class.getSimpleName();

    /**
     * Set only by initialize, so getInstance and refresh see null until initialize has run.
     */
    private static FormCache instance;

    /**
     * Used only to build the file name that hasFormDefinition checks; listing and opening files
     * use the FormLoader's extension instead.
     */
    private String formExtension = ".htmlform";
    /**
     * Form names that canUserAccessForm grants without consulting the session.
     */
    private Set<String> allowedFormTypes = new HashSet<>();
    private FormLoader formProvider;

    /**
     * Keyed by the form key (the file name before the '.'); each value pairs the parsed details
     * with the file version they came from. Null means not loaded, and getAllFormDetails then
     * rebuilds the map from disk.
     */
    private HashMap<String, Pair<FormInfo, String>> formDetailsCache = null;
    /**
     * Guards every change to formDetailsCache. Java monitors are reentrant, so snapshotDetails,
     * loadFormDetails and saveDetailsToPrefs can take the lock again while a caller already holds
     * it.
     */
    private final Object cacheLock = new Object();
    /**
     * Turns an event with a null value into onFormListEmpty and any other event into
     * onFormListLoaded.
     */
    private final FormListNotifier listNotifier = new FormListNotifier();

    /**
     * Replaces the shared instance; the new cache registers itself with AuthManager in its
     * constructor.
     */
    public static void initialize(FormLoader formProvider)
    {
        instance = new FormCache(formProvider);
    }

    public FormCache(FormLoader formProvider)
    {
        this.formProvider = formProvider;
        AuthManager.getInstance().addListener(this);
    }

    public static FormCache getInstance()
    {
        return instance;
    }

    /**
     * Until this is called, reference updates do not clear and rebuild the cache.
     */
    public void attachToReferenceUpdates(ReferenceUpdateService service)
    {
        service.addListener(this);
    }

    public void setFormExtension(String formExtension)
    {
        this.formExtension = formExtension;
    }

    public void allowFormType(String formType)
    {
        allowedFormTypes.add(formType);
    }

    /**
     * Checks for the id plus formExtension through FileLocator; it neither consults the cache nor
     * parses the file.
     */
    public boolean hasFormDefinition(UUID formId)
    {
        String formFileName = getFormFileName(formId);

        return FileLocator.fileExists(formFileName);
    }

    /**
     * Acts on the shared instance rather than this one. A null cache is rebuilt from disk; a
     * loaded cache gets the entries stored in preferences laid over it.
     */
    public void refresh()
    {
        instance.restoreDetailsFromPrefs();
    }

    /**
     * Resolves the file with the FormLoader's extension and has the FormLoader parse it; a missing
     * file becomes UnknownFormException.
     */
    public FormDefinition getFormDefinition(UUID formId) throws UnknownFormException, IOException
    {
        File formFile = getFormFile(formId);
        return loadFormFromFile(formFile);
    }

    /**
     * Goes through getAllFormDetails, so the first lookup by name also builds the cache.
     */
    public FormDefinition getFormByName(String formName) throws UnknownFormException, IOException
    {
        return findFormDefinitionByName(listFormFiles(), formName);
    }

    /**
     * Prefers the cached name and parses the whole definition only when the cache is unloaded or
     * lacks the id. A form with no file gets the localized unknown-form string rather than an
     * exception.
     */
    public String getFormName(UUID formId) throws UnknownFormException, IOException
    {
        String formName;
        if (hasFormDefinition(formId)) {
            // Reads the map once, so a concurrent clearCache that nulls the field between the
            // check and the get does not reach this lookup.
            HashMap<String, Pair<FormInfo, String>> details = formDetailsCache;
            if (details != null && details.containsKey(formId.toString())) {
                formName = details.get(formId.toString()).first().getName();
            } else {
                formName = getFormDefinition(formId).getName();
            }
        } else {
            formName = AndroidContext.getContext().getString(R.string.business_unknown_form_type);
        }
        return formName;
    }

    /**
     * Builds a new list from the FormInfo half of each entry, in the map's iteration order, under
     * the lock. formDetailsCache must be non-null here.
     */
    private List<FormInfo> snapshotDetails()
    {
        synchronized (cacheLock) {
            List<FormInfo> details = new ArrayList<>();
            for (Pair<FormInfo, String> pair : formDetailsCache.values())
            {
                details.add(pair.first());
            }
            return details;
        }
    }

    /**
     * Returns the cached details when they are loaded. Otherwise it rebuilds under cacheLock, so
     * concurrent callers wait and then take the snapshot branch.
     */
    public List<FormInfo> getAllFormDetails() throws UnknownFormException, IOException
    {
        List<FormInfo> detailsList = new ArrayList<>();

        Logger.log(LogLevel.Information, "*** getAllFormDetails: log 100 ***");

        synchronized (cacheLock) {
            if (formDetailsCache != null) {
                detailsList = snapshotDetails();
            } else {
                // The map is set before the loop so that the per-file lookups and loadFormDetails
                // have a map to use. On return the cache counts as loaded even if every file
                // failed.
                formDetailsCache = new HashMap<>();

                // Notify listeners that the cache has been cleared
                listNotifier.dispatch(new ValueEvent<List<FormInfo>>(this, null));

                // A missing or unreadable directory yields an empty list, which leaves an empty
                // but loaded cache.
                List<File> formFiles = listFormFiles();
                String formKey;
                String fileVersion;

                List<String> stillCached = new ArrayList<>();
                for (File formFile : formFiles) {
                    formKey = getFormKey(formFile);
                    fileVersion = FileLocator.getFileVersion(formFile.getName());
                    // Records every listed key, including those of files that fail to load below.
                    stillCached.add(formKey);
                    try {
                        FormInfo details;
                        // The map was emptied above, so an entry exists here only when an earlier
                        // file in this loop produced the same key. Equal versions reuse that entry
                        // with a refreshed access flag; different versions reparse the file and
                        // overwrite the entry.
                        if (formDetailsCache.containsKey(formKey)) {
                            Pair<FormInfo, String> pair = formDetailsCache.get(formKey);
                            if (pair.second().equals(fileVersion)) {
                                details = pair.first();
                                details.setCanAccess(canUserAccessForm(details.getName()));
                            } else {
                                details = loadFormDetails(formFile, formKey, fileVersion);
                            }
                        } else {
                            details = loadFormDetails(formFile, formKey, fileVersion);
                        }

                        // Adds one entry for each successfully loaded file, in listing order, even
                        // where two files share a key and the map keeps only one.
                        detailsList.add(details);
                    } catch (Exception e) {
                        Boolean crashlyticsEnabled = CrashReportSettings.instance.isEnabled();
                        if (crashlyticsEnabled != null && crashlyticsEnabled) {
                            Crashlytics.logException(e);
                        }
                        Log.e(TAG, "Failed to load form: " + formFile + " - will attempt remaining forms");
                    }
                }

                Iterator<String> iterator = formDetailsCache.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!stillCached.contains(key)) {
                        iterator.remove();
                    }
                }

                // Persists the rebuilt map. This also starts a thread that notifies listeners once
                // cacheLock is free.
                saveDetailsToPrefs();

                // Listeners run here on the calling thread, while cacheLock is held, after the
                // empty event sent earlier.
                listNotifier.dispatch(new ValueEvent<List<FormInfo>>(this, snapshotDetails()));
            }
        }

        // Failed files are absent from this list, so it can be shorter than the directory listing.
        return detailsList;
    }

    /**
     * Parses the file's root Form element and records the result under key with its version. Parse
     * and format errors propagate to the per-file catch in getAllFormDetails.
     */
    private FormInfo loadFormDetails(File formFile, String key, String version) throws UnknownFormException, IOException, XmlPullParserException {
        FormInfo details;
        XmlPullParser parser = openFormParser(formFile);
        details = parseFormDetails(parser, version, formFile);
        synchronized (cacheLock) {
            formDetailsCache.put(key, new Pair<FormInfo, String>(details, version));
        }
        return details;
    }

    /**
     * Serializes each entry's FormInfo as one JSON list under CachedFormDetails; commit writes
     * synchronously. On a JSON error nothing is written and the error is only printed.
     */
    private void saveDetailsToPrefs()
    {
        SharedPreferences appCachePrefs = AndroidContext
                .getContext()
                .getSharedPreferences("appcache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appCachePrefs.edit();
        synchronized (cacheLock)
        {
            try { // store form details from the memory cached copy
                List<FormInfo> cachedFormDetails = new ArrayList<>(formDetailsCache.size());
                for (Pair<FormInfo, String> detailsPair : formDetailsCache.values()) {
                    cachedFormDetails.add(detailsPair.first());
                }
                editor.putString("CachedFormDetails", FormInfo
                        .toJsonList(cachedFormDetails));
                editor.commit();
            }
            catch (JSONException jsonError)
            {
                jsonError.printStackTrace();
            }
            catch (JsonProcessingException jsonError)
            {
                jsonError.printStackTrace();
            }
        }
        // Listeners hear of the saved list again on a new thread.
        notifyFormListChanged();
    }

    /**
     * Reads the stored JSON before taking the lock. With a loaded cache and no stored JSON, the
     * method does nothing.
     */
    private void restoreDetailsFromPrefs()
    {
        SharedPreferences appCachePrefs = AndroidContext
                .getContext()
                .getSharedPreferences("appcache", Context.MODE_PRIVATE);
        String cachedForms = appCachePrefs.getString("CachedFormDetails", null);

        synchronized (cacheLock)
        {
            // On a null cache this rebuilds from disk, which also saves to preferences, so the
            // entries read from preferences before it (a previous run's) are not merged over it.
            if (formDetailsCache == null)
            {
                // get the form details in order to initialise the cache
                try
                {
                    getAllFormDetails();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (cachedForms != null)
            {
                try // to restore cache from the stored preferences
                {
                    // Keys use the form id, which equals the file-name key for files named as the
                    // id plus the extension, as getFormFile expects. Stored entries overwrite
                    // in-memory ones with the same key.
                    List<FormInfo> cachedFormDetails = FormInfo.fromJsonList(cachedForms);
                    for (FormInfo formDetail : cachedFormDetails)
                    {
                        formDetailsCache.put(formDetail.getId().toString(),
                                new Pair<>(formDetail, formDetail.getFilenameVersion()));
                    }
                    notifyFormListChanged();
                }
                catch (JSONException jsonError)
                {
                    jsonError.printStackTrace();
                }
                catch (JsonProcessingException jsonError)
                {
                    jsonError.printStackTrace();
                }
                catch (IOException ioError)
                {
                    ioError.printStackTrace();
                }
            }
        }
    }

    /**
     * Dispatches on a separate thread so callers holding cacheLock never run listener code. The
     * current entries are sent, so listeners see changed access flags (null only when unloaded),
     * under cacheLock as a rebuild sends its list, so listeners hear one list at a time.
     */
    private void notifyFormListChanged()
    {
        // The thread blocks until cacheLock is free, so when the caller holds the lock, the event
        // reflects the map as that caller leaves it.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                synchronized (cacheLock) {
                    // Inside the anonymous Thread, 'this' is the thread, so the thread rather than
                    // the cache becomes the event's source.
                    listNotifier.dispatch(new ValueEvent<List<FormInfo>>(this, formDetailsCache == null ? null : snapshotDetails()));
                }
            }
        };
        thread.start();
    }

    /**
     * Uses the FormLoader's extension, unlike getFormFileName. FileLocator reports a missing file
     * with FileNotFoundException, which becomes UnknownFormException with the id in its message.
     */
    public File getFormFile(UUID formId) throws UnknownFormException
    {
        File formFile;
        try
        {
            String fileName = formId.toString() + formProvider.getFormExtension();
            formFile = FileLocator.getFile(fileName);
        }
        catch (FileNotFoundException e)
        {
            throw new UnknownFormException(AndroidContext
                    .getContext().getString(R.string.business_form_definition_not_found, formId));
        }
        return formFile;
    }

    private String getFormFileName(UUID formId)
    {
        return formId.toString() + formExtension;
    }

    /**
     * Expects the parser on the Form start tag, where openFormParser leaves it. A missing or
     * malformed id throws from UUID.fromString, and a non-integer version throws
     * NumberFormatException.
     */
    private FormInfo parseFormDetails(XmlPullParser formParser,
                                      String filenameVersion,
                                      File file)
            throws IOException, XmlPullParserException
    {
        FormInfo info = new FormInfo();
        info.setId(UUID.fromString(formParser.getAttributeValue(null, "id")));
        info.setName(formParser.getAttributeValue(null, "name"));
        info.setNumericVersion(Integer.valueOf(formParser.getAttributeValue(null, "version")));
        info.setCategory(formParser.getAttributeValue(null, "category"));
        String showCreationDate = formParser.getAttributeValue(null, "showCreationDate");
        // parseBoolean gives true only for "true" in any letter case; an absent attribute gives
        // false.
        info.setShowCreationDate(Boolean.parseBoolean(showCreationDate));
        info.setFile(file);

        int eventType;
        // Reads to the end of the document, and each Usage start tag sets the flag, so the last
        // one wins. A form with no Usage tag keeps whatever FormInfo starts with.
        while ((eventType = formParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG
                    && formParser.getName().equals("Usage")) {
                boolean allowUnscheduled = Boolean.valueOf(formParser.getAttributeValue(null, "unscheduled"));
                info.setAllowUnscheduled(allowUnscheduled);
            }
        }

        // Access is worked out at parse time, and reapplyFormDefinitions recomputes it when auth
        // validity changes.
        info.setCanAccess(canUserAccessForm(info.getName()));

        info.setFilenameVersion(filenameVersion);

        return info;
    }

    /**
     * Candidates come from getAllFormDetails, which builds the cache if needed; the first detail
     * in list order whose name exactly equals formTypeName is loaded.
     */
    private FormDefinition findFormDefinitionByName(List<File> formFiles, String formTypeName)
            throws UnknownFormException, IOException
    {
        FormDefinition result = null;
        long start = System.currentTimeMillis();

        List<FormInfo> allFormDetails = getAllFormDetails();

        FormInfo formDetail = null;
        for (FormInfo detail : allFormDetails) {
            if (formTypeName.equals(detail.getName())) {
                formDetail = detail;
                break;
            }
        }

        if (formDetail != null) {
            BufferedReader br = new BufferedReader(new FileReader(formDetail.getFile()));
            StringBuilder formSource = new StringBuilder();
            try
            {
                // parse once the script header has been read, or at end of file
                while (true)
                {
                    // Lines are joined without separators, so the whole Form element must appear
                    // in the text read up to the first line containing "</script>", or in the
                    // whole file if no line has it.
                    String currentLine = br.readLine();
                    if (currentLine != null)
                    {
                        formSource.append(currentLine);

                        if (!currentLine.contains("</script>"))
                        {
                            continue;
                        }
                    }

                    // Cuts from the first "<Form" to the end of the first "</Form>", dropping the
                    // surrounding text so only the form XML is parsed.
                    String formXml = formSource.substring(formSource.indexOf("<Form"));
                    formXml = formXml.substring(0, formXml.indexOf("</Form>") + "</Form>".length());

                    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                    domFactory.setNamespaceAware(false);
                    domFactory.setValidating(false);
                    DocumentBuilder builder = domFactory.newDocumentBuilder();
                    Document doc = builder.parse(new InputSource(new StringReader(formXml)));

                    // Checks the root's name attribute again. On a mismatch, result stays null and
                    // the unknown-type exception below is thrown.
                    if (StringUtils.compare(formTypeName, doc.getDocumentElement().getAttribute("name"), true) == 0)
                    {
                        FormDocument formDocument = new FormDocument();
                        formDocument.load(doc);
                        result = formDocument;
                    }
                    break;
                }
            }
            catch (ParserConfigurationException e)
            {
                // Parser setup, XML and read errors are all reported as UnknownFormException
                // naming the form, with the cause kept.
                throw new UnknownFormException(AndroidContext
                        .getContext()
                        .getString(R.string.business_error_loading_form_definition_from_file,
                        formTypeName),
                        e);
            }
            catch (SAXException saxException)
            {
                throw new UnknownFormException(AndroidContext
                        .getContext()
                        .getString(R.string.business_error_loading_form_definition_from_file,
                        formTypeName),
                        saxException);
            }
            catch (IOException ioException)
            {
                throw new UnknownFormException(AndroidContext
                        .getContext().getString(R.string.business_error_loading_form_definition_from_file,
                        formTypeName),
                        ioException);
            }
            finally
            {
                // The timer starts before getAllFormDetails, so the elapsed time includes any
                // cache rebuild as well as the parsing.
                long finish = System.currentTimeMillis();
                long timeElapsed = finish - start;
                Logger.log(LogLevel.Information, "Time in getFormDefinitionFromName():  " + timeElapsed);
                br.close();
            }
        }

        // Result is null both when no cached detail has the name and when the parsed root's name
        // does not match.
        if (result == null)
        {
            throw new UnknownFormException(AndroidContext.getContext().getString(R.string.business_form_type_unknown, formTypeName));
        }
        return result;
    }

    /**
     * An extension of ".htmlform" gives "*.htmlform".
     */
    private String getFormFileGlob() {
        return "*" + formProvider.getFormExtension();
    }

    private List<File> listFormFiles()
    {
        List<File> formFiles = new ArrayList<>();
        File formDirectory = FileLocator.getFormDirectory();
        // listFiles returns null when the path is not a directory or cannot be read; that case is
        // logged and treated as no forms.
        File[] files = formDirectory.listFiles(new GlobFileFilter(getFormFileGlob()));
        if (files != null) {
            for (File file : files) {
                formFiles.add(file);
            }
        }
        else {
            Log.e(TAG, "Failed to find any form defs in directory: " + FileLocator.getFormDirectory());
        }
        return formFiles;
    }

    /**
     * Takes the file name before the '.', so a file named as the id plus ".htmlform" gives the id
     * string used as the cache key.
     */
    private String getFormKey(File file) {
        return StringUtils.substringBefore(FileUtils.getFileName(file), ".");
    }

    private FormDefinition loadFormFromFile(File file) throws UnknownFormException, IOException
    {
        Logger.log(LogLevel.Information, "Loading form definition for " + file);
        return formProvider.loadFormDefinition(file);
    }

    /**
     * Feeds the extracted Form text to a new pull parser and requires the first event to be the
     * Form start tag. If readFormXml found no Form line, the text is empty and require throws
     * XmlPullParserException.
     */
    private XmlPullParser openFormParser(File file) throws UnknownFormException, XmlPullParserException {
        XmlPullParser formParser;
        try {
            StringBuilder documentBuilder = new StringBuilder();

            readFormXml(file, documentBuilder);

            formParser = Xml.newPullParser();
            formParser.setInput(new StringReader(documentBuilder.toString()));
            formParser.next(); // skip over to root element
            formParser.require(XmlPullParser.START_TAG, null, "Form");
        } catch (IOException e) {
            throw new UnknownFormException(AndroidContext.getContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
        }
        return formParser;
    }

    /**
     * Appends the line whose trimmed text starts with "<Form" and each following line up to the
     * closing one, untrimmed and without line breaks. A file with no such line leaves the builder
     * empty.
     */
    private void readFormXml(File file, StringBuilder documentBuilder) throws UnknownFormException {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            try {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);

                String currentLine;
                do {
                    currentLine = bufferedReader.readLine();
                } while (currentLine != null && !currentLine.trim().startsWith("<Form"));

                if (currentLine != null) {
                    documentBuilder.append(currentLine);
                    String trimmedLine;
                    while ((trimmedLine = bufferedReader.readLine()) != null) {
                        documentBuilder.append(trimmedLine);
                        // The closing tag is found at the start of the trimmed line, so an
                        // indented one also ends the form's text.
                        if (trimmedLine.trim().startsWith("</Form")) {
                            break;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                throw new UnknownFormException(AndroidContext.getContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
            } catch (IOException e) {
                throw new UnknownFormException(AndroidContext.getContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
            }
        } finally {
            // close failures are ignored
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable e) {
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Allowed types win outright. Otherwise the localized unknown-form name is refused, and any
     * other name needs a current session that holds the Permission parsed from the name; with no
     * session, access is false.
     */
    public boolean canUserAccessForm(String formName) {
        boolean canAccess = false;
        if (allowedFormTypes.contains(formName)) {
            canAccess = true;
        } else if (!formName.equals(AndroidContext.getContext().getString(R.string.business_unknown_form_type))) {
            UserSession session = AuthManager.getInstance().getCurrentSession();
            if (session != null) {
                Permission formPermission = Permission.fromString(formName);
                canAccess = session.hasPermission(formPermission);
            }
        }
        return canAccess;
    }

    /**
     * Runs off the caller's thread. clearCache empties the map and the stored copy, so the
     * following restore normally finds a null cache and rebuilds from disk, sending the empty list
     * and then the loaded list.
     */
    @Override
    public void onReferenceUpdate(ReferenceUpdateEvent event) {
        new Thread() {
            @Override
            public void run() {
                clearCache();
                restoreDetailsFromPrefs();
            }
        }.start();
    }

    /**
     * Runs synchronously. The next getAllFormDetails or restore rebuilds from disk, and listeners
     * hear nothing until then.
     */
    public void clearCache() {
        synchronized (cacheLock) {
            formDetailsCache = null;

            // Clear persisted set of form details
            SharedPreferences appCachePrefs = AndroidContext
                    .getContext()
                    .getSharedPreferences("appcache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appCachePrefs.edit();
            editor.remove("CachedFormDetails");
            editor.commit();
        }
    }

    public void addFormListListener(FormListListener listener) {
        listNotifier.addListener(listener);
    }

    public void removeFormListListener(FormListListener listener) {
        listNotifier.removeListener(listener);
    }

    /**
     * Recomputes each entry's access flag in place, so a session change takes effect without
     * reparsing; nothing happens while the cache is unloaded.
     */
    private void reapplyFormDefinitions() {
        synchronized (cacheLock) {
            if (formDetailsCache != null) {
                for (Pair<FormInfo, String> pair : formDetailsCache.values()) {
                    FormInfo details = pair.first();
                    details.setCanAccess(canUserAccessForm(details.getName()));
                }
                notifyFormListChanged();
            }
        }
    }

    @Override
    public void onValidityChanged(AuthStatus validity) {
        reapplyFormDefinitions();
    }
}
