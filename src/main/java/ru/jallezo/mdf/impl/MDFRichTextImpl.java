/*
 * Represents one rich text document of an MDF model: its plain text is kept in memory, and its
 * files (content.xml, other package entries and HTML preview files) sit either in pending maps or
 * in a local rich text database keyed by the uuid. The constructors parse a DOM document or zipped
 * document bytes. They extract content.xml, optionally strip restricted stylings from it, fill the
 * pending map and compute an MD5 checksum over the relevant entries. storeMDFRichText needs the
 * outermost package set first; it writes the pending maps to the local database and drops them.
 * Later reads go to that database and, when it holds nothing and canLoadFromRepository allows it,
 * fall back to a load through the rich text transfer service. Equality and hashing use only the
 * checksum, while toString encodes the direct formats flag, uuid, file id, checksum and plain
 * text.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.utilities.Base62Utilities;
import vellavex.utilities.Pair;
import vellavex.utilities.io.IOUtils;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.UUIDFactory;

import com.elredor.generalStore.model.IModelContext;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.RichTextHandlingServiceAccess;
import com.ning.compress.lzf.LZFDecoder;
import com.ning.compress.lzf.LZFEncoder;
import com.ning.compress.lzf.LZFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.InternalMDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import vi.mdf.nodsl.modeling.util.richtext.MDFRichTextUtil;
import vi.mdf.nodsl.modeling.util.richtext.RichTextDocument;
import vellavex.utilities.status.IResultStatus;

/**
 * Holds two kinds of state. The first is persisted identity fields (uuid, file id, checksum, plain
 * text). The second is transient maps of files not yet stored, which are non-null from content
 * construction or setUnsavedContent/setHTMLContents until storeMDFRichText runs.
 */
public class MDFRichTextImpl implements MDFRichText, InternalMDFRichText
{

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------


    /**
     * Leading character of the string encoding if the text has no direct
     * formats.
     */
    public static final char NO_DIRECT_FORMATS_ENCODING = '-';

    /**
     * Leading character of the string encoding if the text has direct
     * formats.
     */
    public static final char HAS_DIRECT_FORMATS_ENCODING = '+';

    /**
     * Written in toString in place of a length and value whenever uuid, file id or checksum is
     * null, so a reader sees a zero length with no characters after it.
     */
    private static final String BASE62_0 = Base62Utilities.toBase62(0);

    public static final boolean DEBUG = false;


    /**
     * Read once at class load from the system property of the same name; when true, setPlainText
     * never LZF-compresses, whatever the text length.
     */
    private static final boolean DISABLE_COMPRESS_MDFRICHTEXT
            = Boolean.getBoolean("disableCompressMDFRichText");

    /**
     * One shared factory serves every parse; each call to extractAndModifyDocument asks it for a
     * fresh DocumentBuilder.
     */
    private final static DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY =
            DocumentBuilderFactory.newInstance();

    static
    {
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(false);
        DOCUMENT_BUILDER_FACTORY.setValidating(false);
        // do not resolve external entities or DTDs of parsed documents
        try {
            // The features are set one after another in a single try, so a parser that rejects one
            // leaves the ones after it unset; the exception is only logged and class loading goes
            // on.
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            Log.logException("", e);
        }
    }

    /**
     * Shared by writeDocumentToByteArray, which creates a new identity Transformer from it on each
     * call.
     */
    private final static TransformerFactory TRANSFORMER_FACTORY =
            TransformerFactory.newInstance();


    /**
     * <p>
     * The files with the following names have no influence on the checksum.
     * </p>
     */
    private static final Set<String> IGNORED_FOR_CHECKSUM =
            ((Supplier<Set<String>>) () -> {
                // Built once through an immediately invoked supplier and wrapped as unmodifiable,
                // so the set cannot change at run time.
                Set<String> ignored_ = new HashSet<> ();

                ignored_.add ("meta.xml");
                ignored_.add ("manifest.rdf");
                ignored_.add ("manifest.xml");
                return Collections.unmodifiableSet (ignored_);

            }).get();


    // -----------------------------------------------------------------------
    // Unmanaged fields
    // -----------------------------------------------------------------------

    protected byte [] _plainTextBytes;


    /**
     * True when _plainTextBytes holds LZF-compressed data rather than raw UTF-8; getPlainText
     * picks its decoding from this flag.
     */
    protected boolean _plainTextCompressed;


    /**
     * Byte length of the UTF-8 encoded plain text before compression, not its character count; 0
     * once the plain text is cleared.
     */
    protected int _plainTextUncompressedLength;

    /**
     * This uuid identifies the richtext in the LocalRichTextDataBase.
     */
    protected String _uuid;

    /**
     * Stores the fileId to find the richtext on the 3tier database server.
     */
    protected String _fileId;

    /**
     * MD5 checksum of the rich text content.
     */
    protected String _checkSum;


    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------


    /**
     * Rich text contents whose files have not yet been written to the
     * database.
     */
    private Map<String, byte []> _unsavedContent;


    /**
     * Owner whose local rich text database, offline state and import settings every database read
     * and write goes through; several methods cast it to MDFOutermostPackageImpl or
     * IInternalMDFOutermostPackage, so it must be set before they are called.
     */
    private MDFOutermostPackage _outermostPackage;


    /**
     * HTML preview file contents that have not yet been written to the
     * database.
     */
    private Map<String, byte []> _htmlContents;


    /**
     * Tells whether richtext contents may be retrieved from the repository.
     */
    private boolean _isLoadFromRepositoryEnabled = true;


    /**
     * Was the content loaded from a repository?
     */
    private volatile boolean _isLoadedFromRepository = false;


    /**
     * Contains an ODT file with direct formats.
     */
    private boolean _hasDirectFormats = true;


    /**
     * Caches whether content.xml is present in the local rich text database
     * (-1 unknown, 0 no, 1 yes).
     */
    private volatile int _isContentCached = -1;


    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------


    protected MDFRichTextImpl()
    {
    }

    /**
     * Restores a rich text from already known field values without holding any content, so content
     * reads go to the database or the repository.
     */
    protected MDFRichTextImpl (final String plainText_, final String uuid_, final String fileId_,
                               final String checkSum_, final boolean hasDirectFormats_)
    {
        // A null uuid fails this assertion before any field is set, since every database call for
        // this text passes the uuid.
        Assert.isNotNull(uuid_);
        _uuid = uuid_;
        setPlainText(plainText_);
        _checkSum = checkSum_;
        _fileId = fileId_;
        _hasDirectFormats = hasDirectFormats_;
    }


    /**
     *
     * @param contentXML_
     */
    public MDFRichTextImpl (Document contentXML_, Map<String, byte []> htmlContents_,
                            final boolean hasDirectFormats_)
    {
        // Creates a brand new rich text with a fresh uuid and a file id carrying the non-committed
        // prefix, which canLoadFromRepository treats as having no repository copy.
        _htmlContents   = htmlContents_;
        _uuid           = UUIDFactory.createUUID ();
        _hasDirectFormats = hasDirectFormats_;
        _fileId = IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(
            UUIDFactory.generateGUID());
        Assert.isNotNull(_uuid);
        // init must come after _uuid is set; it fills the pending map, the plain text and the
        // checksum from the document.
        init (contentXML_);
    }


    /**
     *
     * @param contentXML_
     * @param uuid_
     * @param fileId_
     */
    public MDFRichTextImpl (final Document contentXML_, final String uuid_,
                            final String fileId_, final boolean hasDirectFormats)
    {
        // Keeps the given uuid and file id but leaves _htmlContents null, so HTML preview reads go
        // to the database.
        _uuid   = uuid_;
        _fileId = fileId_;
        _hasDirectFormats = hasDirectFormats;
        Assert.isNotNull(_uuid);
        init (contentXML_);
    }


    /**
     * Same as the previous constructor, but also takes pending HTML preview files, which
     * storeMDFRichText writes with the preview flag.
     */
    public MDFRichTextImpl (Document contentXML, Map<String, byte []> htmlContents,
            final String uuid, final String fileId, final boolean hasDirectFormats )
    {
        _htmlContents   = htmlContents;
        _uuid           = uuid;
        _fileId         = fileId;
        _hasDirectFormats = hasDirectFormats;

        Assert.isNotNull(_uuid);
        init (contentXML);
    }


    /**
     *
     * @param documentData_
     * @param withAuthorityModelRestrictions_
     */
    public MDFRichTextImpl (byte [] documentData_, Map<String, byte []> htmlContents_,
                            final boolean hasDirectFormats_, final boolean withAuthorityModelRestrictions_)
    {
        // Builds a new rich text from zipped document bytes; the file id again has the
        // non-committed prefix until setFileId replaces it.
        _htmlContents   = htmlContents_;
        _uuid           = UUIDFactory.createUUID ();
        _hasDirectFormats = hasDirectFormats_;
        _fileId = IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(
                UUIDFactory.generateGUID());
        Assert.isNotNull(_uuid);
        // When withAuthorityModelRestrictions_ is true, restricted stylings are removed from
        // content.xml before it is queued and checksummed.
        init(documentData_, withAuthorityModelRestrictions_);
    }

    /**
     * Copies identity, checksum, plain text and the direct formats flag, but not the outermost
     * package, the pending maps or the repository flags, so the copy has nothing to store until
     * content is set again.
     */
    public MDFRichTextImpl (MDFRichText copy_)
    {
        final MDFRichTextImpl toCopy = (MDFRichTextImpl) copy_;
        _uuid = toCopy._uuid;
        _checkSum = toCopy._checkSum;
        _fileId = toCopy._fileId;
        _plainTextCompressed = toCopy._plainTextCompressed;
        _plainTextUncompressedLength = toCopy._plainTextUncompressedLength;
        // A non-empty plain text array is shared with the source rather than cloned, and
        // setPlainText replaces the field instead of writing into the array; a null source stays
        // null, and an empty one becomes a new empty array.
        if (toCopy._plainTextBytes != null) {
            if (toCopy._plainTextBytes.length > 0) {
                _plainTextBytes = toCopy._plainTextBytes;
            } else {
                _plainTextBytes = new byte[0];
            }
        }
        _hasDirectFormats = toCopy._hasDirectFormats;
    }


    /**
     *
     * @param contentXML_
     */
    private void init (Document contentXML_)
    {
        // Starts a fresh pending map that handleContentXML fills; storeMDFRichText later writes
        // and discards it.
        _unsavedContent = new HashMap<> ();

        byte [] documentByte = writeDocumentToByteArray(contentXML_);

        handleContentXML(new RichTextDocument (contentXML_), documentByte);

        // The checksum covers only the serialized content.xml here, because a bare DOM document
        // carries no other package entries.
        _checkSum = createCheckSum (Collections.singletonList (documentByte));

    }


    /**
     * Serializes a DOM document into bytes with an identity transform; transformer or stream
     * failures become an MDFRuntimeException.
     */
    private static byte [] writeDocumentToByteArray(final Document document_)
    {
        final byte[] documentByte;
        final Source source = new DOMSource (document_);

        try (
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream()
        ) {
            final Result result = new StreamResult (byteOut);
            final Transformer transformer = TRANSFORMER_FACTORY.newTransformer ();

            transformer.transform (source, result);
            documentByte = byteOut.toByteArray();
        }
        catch (TransformerException | IOException e_) {
            throw new MDFRuntimeException(e_);
        }
        return documentByte;
    }


    /**
     *
     * @param documentData_
     * @param withAuthorityModelRestrictions_
     */
    private void init (final byte [] documentData_,
                       final boolean withAuthorityModelRestrictions_)
    {
        // Reads the zipped document entry by entry. Every non-ignored file entry goes into
        // _unsavedContent, and all of them except the names in IGNORED_FOR_CHECKSUM also feed the
        // checksum, in zip order.
        try {
            _unsavedContent = new HashMap<> ();

            List<byte[]> contentForChecksum = new ArrayList<> ();
            
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    documentData_);

            try (ZipInputStream zipInputStream = new ZipInputStream(byteArrayInputStream)) {
                ZipEntry currentEntry = null;
                while ((currentEntry = zipInputStream.getNextEntry()) != null) {
                    handleZipEntries(withAuthorityModelRestrictions_, contentForChecksum, zipInputStream, currentEntry);
                }

                // MD5 depends on input order, so an archive with content.xml before styles.xml is
                // digested as the content.xml bytes followed by the styles.xml bytes.
                _checkSum = createCheckSum(contentForChecksum);
            }
        } catch (IOException e_) {
            throw new MDFRuntimeException(e_);
        }
    }


    /**
     * Reads the current entry's data from the shared stream; ZipInputStream.getNextEntry skips
     * whatever is left of an entry, so ignored entries and directories need no reading.
     */
    private void handleZipEntries(final boolean withAuthorityModelRestrictions_, final List<byte[]> contentForChecksum_, final ZipInputStream zipInputStream_, final ZipEntry currentEntry) throws IOException
    {
        if (MDFRichTextUtil.ignoreEntry(currentEntry.getName()))
            return;

        // content.xml is parsed and possibly stripped of restricted stylings, and the checksum
        // uses the bytes after that change.
        if (currentEntry.getName().equals("content.xml"))
        {
            byte[] binaryContent = createContentForChecksumOfContentXml(withAuthorityModelRestrictions_, zipInputStream_);
            contentForChecksum_.add(binaryContent);
        }
        else
        {

            if (!currentEntry.isDirectory())
            {
                byte[] binaryContent = createContentChecksumForOtherContent(zipInputStream_, currentEntry);
                // Files such as meta.xml are still kept for storage but left out of the checksum,
                // so a change to them alone does not change it.
                if (!IGNORED_FOR_CHECKSUM.contains(currentEntry.getName()))
                {
                    contentForChecksum_.add(binaryContent);
                }
            }

        }
    }


    /**
     * Copies the current entry's data into memory and records it in _unsavedContent under the
     * entry name; the returned bytes are the same array that was stored.
     */
    private byte[] createContentChecksumForOtherContent(final ZipInputStream zipInputStream_, final ZipEntry currentEntry) throws IOException
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        IOUtils.copy(zipInputStream_, byteArrayOutputStream, false, true, null);

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        _unsavedContent.put(currentEntry.getName(), byteArray);

        return byteArray;
    }


    /**
     * Reads content.xml from the zip and returns the bytes that handleContentXML queued, which
     * differ from the input only when restrictions removed stylings.
     */
    private byte[] createContentForChecksumOfContentXml(final boolean withAuthorityModelRestrictions_, final ZipInputStream zipInputStream_) throws IOException
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        IOUtils.copy(zipInputStream_, byteArrayOutputStream, false, true, null);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();

        return handleContentXML(byteArray, withAuthorityModelRestrictions_);
    }




    /**
     * Parses the content.xml bytes and, when restrictions apply and the service reports a change,
     * reserializes the document so the returned bytes match the returned DOM; otherwise the input
     * bytes are returned unchanged.
     */
    private static Pair <byte [], RichTextDocument >
            extractAndModifyDocument(final byte[] content_,
            final boolean withAuthorityModelRestrictions_)
        throws ParserConfigurationException, SAXException, IOException
    {
        byte [] contentXMLBytes = content_;

        final DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();

        final InputStream inputStream =  new ByteArrayInputStream(contentXMLBytes);
        final Document document = documentBuilder.parse(inputStream);

        if (withAuthorityModelRestrictions_)
        {
            final boolean modified = RichTextHandlingServiceAccess.removeRestrictedStylings(document);
            if (modified)
            {
                // Reserializing only on a reported change keeps the input bytes, and with them the
                // checksum, the same for documents that needed no stripping.
                contentXMLBytes = writeDocumentToByteArray(document);
            }
        }

        return new Pair<> (contentXMLBytes, new RichTextDocument (document));

    }


    /**
     * Wraps extraction so parsing errors surface as MDFRuntimeException, then records the plain
     * text and content.xml from the extracted pair.
     */
    private byte [] handleContentXML(final byte[] content_, final boolean withAuthorityModelRestrictions_)
    {
        try
        {
            final Pair<byte[], RichTextDocument> extracted =
                    extractAndModifyDocument(content_, withAuthorityModelRestrictions_);

            handleContentXML(extracted.getValue2(), extracted.getValue1());

            return extracted.getValue1();

        }
        catch (SAXException | IOException | ParserConfigurationException e)
        {
            throw new MDFRuntimeException(e);
        }

    }


    /**
     * Shared by both init paths: it sets the plain text from the document and queues content.xml
     * in _unsavedContent, which must already exist.
     */
    private void handleContentXML(final RichTextDocument richTextDocument_,
            final byte[] contentXMLBytes_)
    {
        final String plainTextOfDocument = richTextDocument_.extractPlainText();

        setPlainText(plainTextOfDocument);

        _unsavedContent.put("content.xml", contentXMLBytes_);
    }


    /**
     * Reads content.xml through getAllRichTextContent, which may fetch from the repository, and
     * derives its plain text with restrictions applied; returns null when no content.xml is found.
     */
    public String getPlainTextFromContentXML ()
    {
        final Pair <byte [], Boolean> contentXML = getAllRichTextContent ().
                get ("content.xml");

        if (contentXML != null) {
            return getPlainText(contentXML.getValue1());
        }

        return null;
    }


    private String getPlainText(final byte[] content_)
    {
        try
        {
            // Always passes true, so stylings are stripped in memory before the text is extracted;
            // the returned bytes are not used.
            final Pair<byte[], RichTextDocument> document = extractAndModifyDocument(content_, true);
            return document.getValue2().extractPlainText();
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new MDFRuntimeException(e);

        }
    }


    /**
     * Feeds each array into one MD5 digest in list order and writes the 16 result bytes as hex
     * without zero padding: byte 0x0A gives "a" and 0xFF gives "ff", so the string is 16 to 32
     * characters long. Any change to this format changes every computed checksum and therefore
     * equals.
     */
    static String createCheckSum(final List<byte[]> content_)
    {
        try {

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();
            for (final byte[] contentBytes : content_)
            {
                messageDigest.update(contentBytes);
            }

            byte[] md5bytes = messageDigest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte md5byte : md5bytes)
            {
                hexString.append(Integer.toHexString(0xFF & md5byte));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {

            throw new MDFRuntimeException(e);
        }
    }

    /**
     * Recomputes a checksum from the local database only, with no repository fetch, and returns it
     * in the status; the stored _checkSum is left unchanged.
     */
    public IResultStatus<String> recalculateChecksumFromContent()
    {
        final Map<String, Pair<byte[], Boolean>> allRichTextContent = getAllRichTextContent(false);
        if ((allRichTextContent == null) || allRichTextContent.isEmpty())
        {
            return ResultStatus.createError("Couldn't read first richtext from local database");
        }

        List<byte[]> contentForChecksum = new ArrayList<>();

        for (Map.Entry<String, Pair<byte[], Boolean>> richTextEntry : allRichTextContent.entrySet())
        {
            // Ignored names, excluded metadata files and files whose pair flag is true (HTML
            // previews) are skipped; the constructors likewise never checksum _htmlContents.
            if (!MDFRichTextUtil.ignoreEntry(richTextEntry.getKey())
                && !IGNORED_FOR_CHECKSUM.contains(richTextEntry.getKey())
                && !Boolean.TRUE.equals(richTextEntry.getValue().getValue2()))
            {
                contentForChecksum.add(richTextEntry.getValue().getValue1());
            }
        }

        // The digest follows the iteration order of the returned map, since MD5 depends on the
        // order of its inputs.
        String checkSum = createCheckSum(contentForChecksum);

        return ResultStatus.createOK(checkSum);
    }


    // -----------------------------------------------------------------------
    // Basic interface methods
    // -----------------------------------------------------------------------

    public void storeMDFRichText() {
        // The pending maps are written and then set to null, so later reads go to the database and
        // isContentCached no longer answers true from memory.
        if (_unsavedContent != null) {
            storeContents (_unsavedContent, false);
            _unsavedContent = null;
        }

        // HTML preview files are stored with the preview flag, which getRichTextContent(true) and
        // getAllRichTextContent later use to tell them apart.
        if (_htmlContents != null) {
            storeContents (_htmlContents, true);
            _htmlContents = null;
        }
    }


    /**
     *
     * @param content_
     * @param htmlPreviewFiles_
     */
    public void storeContents (Map<String, byte []> content_,
                               boolean htmlPreviewFiles_)
    {
        // Writes each file under this text's uuid over one connection and commits after every
        // file; _outermostPackage must be an MDFOutermostPackageImpl for the activity mark.
        final Set<Map.Entry<String, byte []>> entrySet = content_.entrySet();

        try(
            final MDFRichTextLocalDataBaseManager.
                        MDFRichTextManagerAutoCloseable mdfRichTextConn =
                            MDFRichTextLocalDataBaseManager.
                            getConnectionToRichTextDataBase(
                                            _outermostPackage);
        ) {
            final Connection connection = mdfRichTextConn.getConnection();

            ((MDFOutermostPackageImpl) _outermostPackage).
                                        markRichtextDBActivity();

            for (final Map.Entry<String, byte []> entry : entrySet) {
                try {
                    // Each file is committed on its own, so when a later file fails only its
                    // insert is rolled back; files committed earlier stay in the database, and the
                    // loop stops with an MDFRuntimeException.
                    MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(
                            _uuid, entry.getKey(), entry.getValue(),
                            htmlPreviewFiles_, connection);
                    connection.commit();

                    // The plain text is recomputed from the stored content.xml bytes, with
                    // restricted stylings stripped during parsing, so the in-memory text follows
                    // what was written.
                    if ("content.xml".equals(entry.getKey()))
                    {
                        // update plain text
                        setPlainText(getPlainText(entry.getValue()));
                    }
                } catch (Exception ex) {
                    connection.rollback();
                    throw new MDFRuntimeException(ex);
                }
            }
        } catch (SQLException e) {
            throw new MDFRuntimeException(e);
        }
    }


    /**
     * Returns the unsaved content if there is any, otherwise the content
     * from the local rich text database.
     */
    public Map<String, byte[]> getRichTextContent() {
        // Returns the live pending map itself, so a caller's changes alter what storeMDFRichText
        // later writes.
        if (_unsavedContent != null) {
            return _unsavedContent;
        }

        // Falls back to the non-preview files in the database; if the database has none and
        // canLoadFromRepository allows it, they are loaded from the repository first.
        return getRichTextContent (false);
    }

    /**
     * Loads the richtext content as a string directly from the 3-tier database
     * or from the local richtext database, trying the other one if the first
     * fails.
     *
     * @param preferLocalDatabase_ shall the local richtext database be
     * queried first
     *
     * @return the result status
     */
    public IResultStatus<String> getRichTextContentDirectly(
                                           final boolean preferLocalDatabase_) {

        IResultStatus<String> resultStatus = null;
        // Throws before any lookup when the outermost package prevents rich text imports.
        checkAccessAllowedAndThrowExceptionIfNecessary();

        try {
            // Whichever source goes first, the other is tried only when the first returns a non-OK
            // status; an exception from the local database ends the attempt at once.
            if(preferLocalDatabase_) {
                resultStatus = getRichTextContentDirectlyFromHSQLDB();
                if(!resultStatus.isOK()) {
                    resultStatus = getRichTextContentDirectlyFrom3TierDB();
                }
            } else {
                resultStatus = getRichTextContentDirectlyFrom3TierDB();
                if(!resultStatus.isOK()) {
                    resultStatus = getRichTextContentDirectlyFromHSQLDB();
                }
            }

        } catch (SQLException | ParserConfigurationException |
                SAXException | IOException e_) {
            // Checked failures are logged and turned into an error status, so callers get a status
            // result instead of these checked exceptions.
            Log.logException("", e_);
            resultStatus = new ResultStatus(new Status(IStatus.ERROR,
                                    "vellavex.mdf",
                                    "Could not load richtext"));
        }

        return resultStatus;
    }

    /**
     * @return IResultStatus containing richtextcontent as a String.
     *
     * Only tries to load the richtextcontent from the 3Tier Database.
     */
    private IResultStatus<String> getRichTextContentDirectlyFrom3TierDB () {

        // Delegates to the transfer service from the activator; a missing service yields an error
        // status instead of an exception, unlike loadRichTextFromDB.
        IResultStatus<String> resultStatus = null;
        final IRichTextTransferService service = MDFActivator.
                                                getDefault().
                                                getRichTextTransferService();

        if(service == null) {
            resultStatus = new ResultStatus(
                    new Status(IStatus.ERROR,
                                "vellavex.mdf",
                                "Could not load richtext: " +
                                "Transfer service not available"));

        } else {
            resultStatus = service.loadRichTextContentFromDB(this);
        }

        return resultStatus;
    }

    /**
     * @return IResultStatus containing richtextcontent as a String.
     *
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws SQLException
     */
    private IResultStatus<String> getRichTextContentDirectlyFromHSQLDB ()
        throws SQLException, ParserConfigurationException, SAXException,
        IOException {

        // Only the non-preview files stored under the uuid are read, and only when the database is
        // not in offline mode.
        IResultStatus<String> resultStatus = null;
        // content is only read when not in offline mode
        final boolean isReadContentFromRepository =
                                    !_outermostPackage.getDB().
                                                isInOfflineMode();

        if (isReadContentFromRepository) {

            final  Map<String, byte []> richTextFiles =
                    MDFRichTextLocalDataBaseManager.
                    getRichTextFiles(_outermostPackage,
                                     _uuid, false);

            if(richTextFiles == null || richTextFiles.isEmpty ()) {
                resultStatus = new ResultStatus(
                        new Status(IStatus.ERROR,
                                    "vellavex.mdf",
                                   "No Richtext found " +
                                   "in LocalRichtextDataBase"));
            } else {

                // MDFRichTextUtil.fromEntries turns the map of file names to bytes into the single
                // string that the status carries.
                final String richTextContent =
                        MDFRichTextUtil.fromEntries(
                                richTextFiles);
                resultStatus = new ResultStatus(
                        Status.OK_STATUS,
                        richTextContent);
            }
        } else {
            resultStatus = new ResultStatus(
                                new Status(IStatus.ERROR,
                                           "vellavex.mdf",
                                           "Could not load richtext: " +
                                           "Offline mode"));

        }

        return resultStatus;
    }

    /**
     * Returns the a String representation of the richtext content.
     *
     * @return the String
     *
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public String getRichTextContentValue()
                                           throws ParserConfigurationException,
                                           SAXException, IOException {
        // Uses the result of a direct load that tries the repository first; any non-OK status
        // falls back to MDFRichTextUtil.getContentAsString on this object.
        String value = "";

        final IResultStatus<String> resultStatus = getRichTextContentDirectly(
                                                                     false);

        if (resultStatus.isOK()) {
            value = resultStatus.getResult();
        } else if(!resultStatus.isOK() || "".equals(value)) {
            value = MDFRichTextUtil.getContentAsString(this);
        }

        return value;
    }


    /**
     * If a repository connection exists, disables further loading of this
     * rich text from the repository and marks its content as not cached.
     */
    private void handleEmptyRichTextFiles() {

        // Nothing changes when the database has no context or no repository connection, so a later
        // read may try the repository again.
        final IModelContext context = _outermostPackage.getDB().getContext();
        if (context != null) {
            final boolean hasRepositoryConnection = getOutermostPackage().getFileManager().
                hasRepositoryConnection(context.getId());

            if (hasRepositoryConnection) {
                _isLoadFromRepositoryEnabled = false; // do not load contents from repository for
                // this rich text
                setIsLoadFromRepository();
                // Order matters: setIsLoadFromRepository resets the cache flag to -1, and this
                // assignment then records 0 so isContentCached does not query the database again.
                _isContentCached = 0; // populate cache for isContentCached()
            }
        }
    }

    /**
     * Mirrors getRichTextContent(): pending HTML previews are returned as the live map, otherwise
     * the preview files are read from the database.
     */
    public Map<String, byte []> getHTMLPreviewContent() {
        if (_htmlContents != null) {
            return _htmlContents;
        }

        return getRichTextContent (true);
    }


    /**
     * These package-level accessors expose the pending maps directly; setting a map makes
     * storeMDFRichText write it.
     */
    Map <String, byte []> getHTMLContents () {
        return _htmlContents;
    }


    void setHTMLContents (Map <String, byte []> htmlContents_)
    {
        _htmlContents = htmlContents_;
    }


    Map <String, byte []> getUnsavedContent () {
        return _unsavedContent;
    }


    void setUnsavedContent (Map <String, byte []> unsavedContent_)
    {
        _unsavedContent = unsavedContent_;
    }


    /**
     * Unlike getRichTextContentDirectlyFrom3TierDB, a missing transfer service throws here;
     * callers then read the local database again to see what the service loaded.
     */
    private void loadRichTextFromDB ()
    {
        final IRichTextTransferService richTextTransferService =
            MDFActivator.getDefault().getRichTextTransferService();

        if (richTextTransferService == null) {

            throw new MDFRuntimeException(
                    "Can not load richtext from 2/3-Tier database - " +
                    "service is null");
        }

        final IProgressMonitor monitor = new NullProgressMonitor();
        // The load runs with a NullProgressMonitor, so no progress is reported anywhere.
        richTextTransferService.loadRichTextFromDB(this, monitor);
    }


    /**
     * @return map of file names to pairs of the file content and a boolean
     * which tells whether the file is an html preview file.
     */
    @Override
    public Map <String, Pair <byte [], Boolean>> getAllRichTextContent
                                                             (boolean readContentFromRepository_) {

        // Returns every stored file under the uuid, previews included, each paired with its
        // preview flag; with false it never touches the repository.
        checkAccessAllowedAndThrowExceptionIfNecessary();

        try {

            Map <String, Pair <byte [], Boolean>> allRichTextFiles =
                MDFRichTextLocalDataBaseManager.
                getAllRichTextFiles(_outermostPackage, _uuid);

            if (!readContentFromRepository_)
                return allRichTextFiles;

            // A non-empty local result is returned without asking the repository.
            if (!allRichTextFiles.isEmpty ())
                return allRichTextFiles;

            // try to load the rich text from the repository
            if (canLoadFromRepository()) {
                // After a repository load the database is read again: an empty result disables
                // further repository loads through handleEmptyRichTextFiles, while a filled one
                // marks the content as cached.
                loadRichTextFromDB();

                allRichTextFiles =
                    MDFRichTextLocalDataBaseManager.
                    getAllRichTextFiles(_outermostPackage, _uuid);

                if (allRichTextFiles.isEmpty())  {
                    handleEmptyRichTextFiles();
                } else {
                    _isContentCached = 1;
                }
            }

            // Reached only with readContentFromRepository_ true, so any empty result here is
            // logged as a warning, whether or not a load was tried.
            if ( allRichTextFiles.isEmpty() &&
                 readContentFromRepository_ ) {
                Log.warning("Failed to find rich text entry for uuid {0}",
                            new Object [] {_uuid});
            }

            return allRichTextFiles;
        } catch (SQLException e) {
            throw new MDFRuntimeException(e);
        }
    }


    /**
     *
     * @param htmlPreviewFiles_
     */
    private Map<String, byte []> getRichTextContent(final boolean htmlPreviewFiles_)
    {
        // Same lookup as getAllRichTextContent but filtered by the preview flag; a successful
        // reload here does not set _isContentCached to 1.
        checkAccessAllowedAndThrowExceptionIfNecessary();

        try
        {
            Map <String, byte []> richTextFiles =
                    MDFRichTextLocalDataBaseManager.getRichTextFiles(
                                _outermostPackage, _uuid, htmlPreviewFiles_);

            if (!richTextFiles.isEmpty())
                return richTextFiles;


            // try to load the rich text from the repository
            if (canLoadFromRepository()) {
                loadRichTextFromDB();

                // In offline mode the database is not read again, so the empty map from the first
                // read is returned.
                if (!_outermostPackage.getDB().isInOfflineMode())
                {
                    richTextFiles =
                        MDFRichTextLocalDataBaseManager.getRichTextFiles(
                                _outermostPackage, _uuid, htmlPreviewFiles_);

                    if (richTextFiles.isEmpty ())
                    {
                        handleEmptyRichTextFiles();
                    }
                }
            }
            return richTextFiles;
        }
        catch (SQLException e)
        {
            throw new MDFRuntimeException(e);
        }
    }


    /**
     * Allows a load only when all of these hold: loading is still enabled, and isContentCached is
     * false. No load has been recorded yet, the database is online, the file id has neither
     * non-committed prefix, and the package enables reloading of empty rich texts.
     */
    private boolean canLoadFromRepository()
    {

        if (!_isLoadFromRepositoryEnabled) {
            return false;
        }


        // If content.xml can be found content was/is already loaded to local
        // rich text db.
        if (isContentCached()) {
            return false;
        }


        // Once setIsLoadFromRepository has recorded a load, no second load is tried for this
        // object.
        if (isLoadFromRepository()) {
            return false;
        }

        // A null database counts as offline, so no load is tried without one.
        final boolean isOnline = _outermostPackage.getDB() != null && !_outermostPackage.getDB().isInOfflineMode();
        final boolean hasValidFileId = _fileId != null && !_fileId.startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
                && !_fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX);

        if (isOnline && hasValidFileId && _outermostPackage.isReloadingOfEmptyRichTextsEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public Map <String, Pair <byte [], Boolean>> getAllRichTextContent() {
        return getAllRichTextContent(true);
    }

    public String getFileId() {
        return _fileId;
    }

    public void setFileId(String fileId_) {
        _fileId = fileId_;
    }

    public String getCheckSum () {
        return _checkSum;
    }


    /**
     * Sets new check sum.
     *
     * @param checkSum_ check sum is set.
     */
    public void setCheckSum (final String checkSum_) {
        _checkSum = checkSum_;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Encodes the text as one string: '+' or '-' for direct formats, then uuid, file id and
        // checksum, each as a Base62 length followed by the value (BASE62_0 when null), and
        // finally the plain text behind a two-level length prefix.
        final StringBuilder stringBuilder = new StringBuilder();

        if (_hasDirectFormats) {
            stringBuilder.append(HAS_DIRECT_FORMATS_ENCODING);
        } else {
            stringBuilder.append(NO_DIRECT_FORMATS_ENCODING);
        }

        if (_uuid != null) {
            // The length comes before the value so a reader can split consecutive fields without
            // separators.
            stringBuilder.append(Base62Utilities.toBase62(_uuid.length()));

            stringBuilder.append(_uuid);
        } else {
            stringBuilder.append(BASE62_0);
        }

        if (_fileId != null) {
            stringBuilder.append(Base62Utilities.toBase62(_fileId.length()));
            stringBuilder.append(_fileId);
        } else {
            stringBuilder.append(BASE62_0);
        }

        if (_checkSum != null) {
            stringBuilder.append(Base62Utilities.toBase62(_checkSum.length()));
            stringBuilder.append(_checkSum);
        } else {
            stringBuilder.append(BASE62_0);
        }

        String plainText = null;
        // Written as is when there is no plain text, in place of the two-level length prefix.
        String plainTextEncodingLength = "00";
        if (_plainTextBytes != null) {
            plainText = getPlainText();
            String plainTextLength = Base62Utilities.toBase62(plainText.length());
            String base62encodedLength = Base62Utilities.toBase62(plainTextLength.length());
            // The first part gives the Base62 digit count of the length and the second the Base62
            // length itself; the length counts chars of the decoded string, so for non-ASCII text
            // it differs from _plainTextUncompressedLength.
            plainTextEncodingLength = base62encodedLength.concat(plainTextLength);
        }

        stringBuilder.append(plainTextEncodingLength);
        stringBuilder.append(plainText == null ? "" : plainText);

        return stringBuilder.toString();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes on the checksum only, matching equals; with no checksum it falls back to the
        // identity hash, in line with equals then matching only the same instance.
        final int prime = 31;
        return prime *
            ((_checkSum == null) ? super.hashCode() : _checkSum.hashCode());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MDFRichTextImpl other = (MDFRichTextImpl) obj;
        // Two rich texts of exactly the same class are equal when their checksums match, whatever
        // their uuid, file id or plain text; with a null checksum only the same instance is equal.
        if (_checkSum != null) {
            if (!_checkSum.equals(other.getCheckSum())) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Service methods
    // -----------------------------------------------------------------------

    public byte [] getPropertiesFile() {
        // Reads richtext.properties only from the local database, so a properties file still in
        // the pending map is not returned until it has been stored.
        final byte [] propertiesFile;

        try {
            propertiesFile = MDFRichTextLocalDataBaseManager.getSingleFile(
                    _outermostPackage, _uuid, "richtext.properties");
        } catch (SQLException e) {
            throw new MDFRuntimeException(e);
        }

        return propertiesFile;
    }


    /**
     *
     * @param propertiesFile_
     */
    public void setPropertiesFile(byte [] propertiesFile_) {

        // While content is pending, the properties file joins that map and is written with the
        // rest by storeMDFRichText.
        if (_unsavedContent != null) {
            _unsavedContent.put("richtext.properties", propertiesFile_);
            return;
        }

        try(
           final MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable
                mdfRichTextConn =
                        MDFRichTextLocalDataBaseManager.
                        getConnectionToRichTextDataBase(_outermostPackage);
        ) {
            final Connection connection = mdfRichTextConn.getConnection();

            ((MDFOutermostPackageImpl) _outermostPackage).
                    markRichtextDBActivity();

            try {

                // Replaces any existing richtext.properties: the old entry is removed before the
                // new one is inserted and committed.
                MDFRichTextLocalDataBaseManager.removeSingleFileFromDB(
                        _outermostPackage, _uuid, "richtext.properties");
                MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(
                        _uuid, "richtext.properties", propertiesFile_,
                        false, connection);
                connection.commit();
            } catch (Exception ex) {
                connection.rollback();
                throw new MDFRuntimeException(ex);
            }

        } catch (SQLException e) {
            throw new MDFRuntimeException(e);
        }
    }


    /**
     *
     * @see MDFRichText#getOutermostPackage()
     */
    @Override
    public MDFOutermostPackage getOutermostPackage() {
        return _outermostPackage;
    }


    /**
     *
     * @param outermostPackage_
     */
    public void setOutermostPackage(MDFOutermostPackage outermostPackage_) {
        _outermostPackage = outermostPackage_;
    }


    /**
     * Marks this uuid as a deletion candidate in the owning package, which must be an
     * MDFOutermostPackageImpl.
     */
    @Override
    public void markRichTextAsCandidateForCleanup() {
        ((MDFOutermostPackageImpl)_outermostPackage).markRichTextAsDeletionCandidate(_uuid, true);
    }


    /**
     * Tells whether content is available without a repository load. Pending content counts as
     * cached; otherwise the presence of content.xml in the local database decides, and that answer
     * is kept in _isContentCached.
     */
    public boolean isContentCached()
    {

        if (_unsavedContent != null) {
            return true;
        }

        try {
            if (_isContentCached == -1) {

                final byte[] contentXML =
                    MDFRichTextLocalDataBaseManager.getSingleFile(
                                    _outermostPackage, _uuid, "content.xml");
                // The lookup runs only while the flag is -1; setIsLoadFromRepository resets it to
                // force a fresh lookup.
                _isContentCached = (contentXML != null) ? 1 : 0;
            }

            return (_isContentCached == 1);
        } catch (SQLException e) {
            throw new MDFRuntimeException(e);
        }
    }


    /**
     * Does nothing without an outermost package; otherwise removes only the preview files stored
     * under this uuid.
     */
    public void deleteHTMLPreviewFiles() {
        if (_outermostPackage != null) {
            try {
                MDFRichTextLocalDataBaseManager.deleteHTMLPreviewFiles(
                        _outermostPackage, _uuid);
            } catch (SQLException e) {
                throw new MDFRuntimeException(e);
            }
        }
    }

    /**
     * Synchronized with getPlainText, so a reader sees the compression flag and bytes written by
     * the same call.
     */
    private synchronized void setPlainText(final String plainText_) {

        if (plainText_ == null) {
            clearPlainText();
        } else {
            try {
                final byte[] plainTextAsBytes = plainText_.getBytes(StandardCharsets.UTF_8.name());
                // The threshold uses the character count, while the stored length is in bytes: a
                // 250-character text is LZF-compressed, and a 150-character text is stored as raw
                // UTF-8.
                _plainTextUncompressedLength = plainTextAsBytes.length;

                if (!DISABLE_COMPRESS_MDFRICHTEXT &&
                    plainText_.length() >= 200)
                {

                    _plainTextCompressed = true;
                    _plainTextBytes = LZFEncoder.encode(plainTextAsBytes);

                }
                else {

                    _plainTextCompressed = false;
                    _plainTextBytes = plainTextAsBytes;

                }
            } catch (UnsupportedEncodingException e) {
                Log.logException("", e);
            }
        }
    }


    /**
     * Decodes on every call, so each call builds a new String; returns null when no plain text is
     * set or when LZF decoding fails, the failure being only logged.
     */
    @Override
    public synchronized String getPlainText() {
        String plainTextStr = null;

        if (_plainTextBytes == null) {
            // do nothing leave plain text at null value
        } else if (_plainTextCompressed) {

            try {
                final byte[] result = LZFDecoder.decode(_plainTextBytes);
                plainTextStr = new String(result, StandardCharsets.UTF_8);
            } catch (LZFException e) {
                Log.logException("", e);
            }
        } else {
            plainTextStr = new String(_plainTextBytes, StandardCharsets.UTF_8);
        }

        return plainTextStr;
    }


    /**
     * Resets all three plain text fields together, so getPlainText returns null and toString
     * writes no text.
     */
    private void clearPlainText()
    {
        _plainTextBytes = null;
        _plainTextCompressed = false;
        _plainTextUncompressedLength = 0;
    }

    /**
     * Adds the sizes of uuid, file id, checksum and plain text bytes to a fixed base; the base
     * counts seven object pointers, one for each reference field, while the pending maps' contents
     * and the package are not counted.
     */
    @Override
    public long calculateMemorySize()
    {
        // shallow size of this object plus its strings and plain text bytes
        long objectSizeOfMDFRichText = 16
                + 7 * MDFSizeCalculationUtil.OBJECT_POINTER_SIZE
                + 4
                + 2;

        if (_uuid != null)
            objectSizeOfMDFRichText += MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
        if (_fileId != null)
            objectSizeOfMDFRichText += MDFSizeCalculationUtil.calculateSizeOfString(_fileId);
        if (_checkSum != null)
            objectSizeOfMDFRichText += MDFSizeCalculationUtil.calculateSizeOfString(_checkSum);

        if (_plainTextBytes != null)
            objectSizeOfMDFRichText += MDFSizeCalculationUtil.calculateSizeOfByteArray(_plainTextBytes);

        return objectSizeOfMDFRichText;
    }

    @Override
    public boolean hasDirectFormats() {
        return _hasDirectFormats;
    }

    /**
     *
     * @param hasDirectFormats_
     */
    public void setHasDirectFormats(boolean hasDirectFormats_)
    {
        _hasDirectFormats = hasDirectFormats_;
    }

    /**
     * Records that a repository load took place and forgets the cached content.xml answer, so the
     * next isContentCached asks the database again.
     */
    public void setIsLoadFromRepository () {
        _isLoadedFromRepository = true;
        _isContentCached = -1;
    }


    public boolean isLoadFromRepository () {
        return _isLoadedFromRepository;
    }


    public boolean isLoadFromRepositoryEnabled() {
        return _isLoadFromRepositoryEnabled;
    }

    /**
     * Attaches this rich text to a package and stores its pending files there. A move between two
     * different packages instead yields a copy or an imported instance, which then gets the
     * package and is stored.
     */
    @Override
    public InternalMDFRichText handleNewRichText(MDFOutermostPackage outermostPackage_) {

        MDFRichTextImpl retVal = this;

        // When moved to another outermost package, the rich text is imported
        // there, or only copied if importing is prevented in either package.
        if (     (getOutermostPackage() != null)
              && (!outermostPackage_.equals(getOutermostPackage()))
        ) {
            // A copy is chosen when either package prevents imports; the copy carries no pending
            // files, so storeMDFRichText on it writes nothing.
            if (      ((IInternalMDFOutermostPackage) outermostPackage_).isPreventImportOfRichTexts()
                 ||  ((IInternalMDFOutermostPackage)getOutermostPackage()).isPreventImportOfRichTexts()
            ) {
                retVal = new MDFRichTextImpl (this);
            } else {
                // Otherwise the import utility produces a new instance for the target package's
                // rich text workspace directory.
                retVal = _MDFInternalUtil.importMDFRichText(this, outermostPackage_.getRichTextWorkspaceDirectory());
            }
        }

        // The package must be set before storing, since storeContents opens its database
        // connection through it.
        retVal.setOutermostPackage(outermostPackage_);
        retVal.storeMDFRichText();

        return retVal;
    }


    /**
     * @return the _plainTextBytes
     */
    public byte[] getPlainTextBytes() {
        return _plainTextBytes;
    }

    /**
     * @return the _plainTextCompressed
     */
    public boolean isPlainTextCompressed() {
        return _plainTextCompressed;
    }

    /**
     * @return the _plainTextUncompressedLength
     */
    public int getPlainTextUncompressedLength() {
        return _plainTextUncompressedLength;
    }

    @Override
    public String getUUID() {
        return _uuid;
    }

    /**
     * Throws MDFIllegalRichTextAccessException when the owning package prevents rich text imports;
     * with no package set, the call throws a NullPointerException instead, so content reads need a
     * package.
     */
    private void checkAccessAllowedAndThrowExceptionIfNecessary() {
        if (((IInternalMDFOutermostPackage)getOutermostPackage()).isPreventImportOfRichTexts()) {
            throw new MDFIllegalRichTextAccessException(
                            "Accessing Rich Text contents is prohibited " +
                            "for this Outermost Package.");
        }
    }

}
