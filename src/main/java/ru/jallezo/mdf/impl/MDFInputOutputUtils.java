package ru.jallezo.mdf.impl;

import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.Base62Utilities;
import vellavex.utilities.Pair;
import vellavex.uuid.UUIDFactory;

import java.util.Collections;
import java.util.regex.Pattern;

import vi.mdf.nodsl.modeling.util.richtext.MDFRichTextUtil;

/**
 * Parses the serialized rich text form: optional sign, then length-prefixed fields for UUID, file
 * ID, checksum and plain-text length, then the plain text itself.
 */
public class MDFInputOutputUtils {

    private static Pattern _validRichTextUUIDPattern = Pattern.compile("[0-9a-fA-F]{15,}");

    /**
     * Same as the two-argument form with the declared plain-text length enforced.
     */
    public static MDFRichText convertExpressionToRichText(String expression) {

    	return convertExpressionToRichText(expression, false);
    }

    /**
     * Any malformed field falls back to a text-only rich text built from the whole expression, so
     * this never fails on bad input; a null expression throws.
     */
    public static MDFRichText convertExpressionToRichText(String expression, boolean ignoreLengthOfString) {

        /* an optional leading '+' or '-' tells whether direct formats are present */
        boolean hasDirectFormats = true;
        int parsePosition = 0;
        int previousParsePosition = 0;


        if (expression.length() > 0) {
            char firstChar = expression.charAt(0);
            switch (firstChar) {
                case '+':
                    hasDirectFormats = true;
                    parsePosition=1;
                    previousParsePosition = 1;
                    break;
                case '-':
                    hasDirectFormats = false;
                    parsePosition=1;
                    previousParsePosition = 1;
                    break;
                default:
                    break;
            }
        }

        /*** extract artifact ID *****************************************************************************************/
        /* next character must be a valid base62 digit */
        parsePosition = getNextParsePosition(expression, parsePosition);

        /* check for -1 : invalid base62 digit or cut text */
        if (parsePosition < 0) {
            /* This is a text-only rich text */
            return MDFRichTextUtil.createMDFRichTextFromString(expression, false);
        }

        /* retrieve uuid String  */
        String uuid = expression.substring(previousParsePosition+1, parsePosition);
        /* check that uuid is a valid UUID String */
        if (uuid.isEmpty() || !_validRichTextUUIDPattern.matcher(uuid).matches()) {
            /* This is a text-only rich text */
            return MDFRichTextUtil.createMDFRichTextFromString(expression, false);
        }


        /*** extract fileID **********************************************************************************************/

        previousParsePosition = parsePosition;
        /* next character must be a valid base62 digit */
        parsePosition = getNextParsePosition(expression, parsePosition);
        /* check for -1 : invalid base62 digit or cut text */
        if (parsePosition < 0) {
            /* This is a text-only rich text */
            return MDFRichTextUtil.createMDFRichTextFromString(expression, false);
        }

        /* retrieve fileID  */
        String fileId = expression.substring(previousParsePosition+1, parsePosition);


        /*** extract checkSum **********************************************************************************************/

        previousParsePosition = parsePosition;
        /* next character must be a valid base62 digit */
        parsePosition = getNextParsePosition(expression, parsePosition);
        /* check for -1 : invalid base62 digit or cut text */
        if (parsePosition < 0) {
            /* This is a text-only rich text */
            return MDFRichTextUtil.createMDFRichTextFromString(expression, uuid, fileId, false);
        }

        /* retrieve checkSum  */
        String checkSum = expression.substring(previousParsePosition+1, parsePosition);

        /*** extract text length for plain text, if text is there *****************************************************/
        previousParsePosition = parsePosition;

        /* next character must be a valid base62 digit */
        parsePosition = getNextParsePosition(expression, parsePosition);
        /* check for -1 : invalid base62 digit or cut text */
        if (parsePosition < 0) {
            /* This is a text-only rich text */
            return MDFRichTextUtil.createMDFRichTextFromString(expression, uuid, fileId, false);
        }

        /* retrieve the String of base62 digits encoding the length */
        String encodedLengthOfPlainText = expression.substring(previousParsePosition+1, parsePosition);

        /*
		 * An empty length with nothing following it denotes a rich text
		 * without plain text.
		 */
        if(encodedLengthOfPlainText.isEmpty() && (parsePosition+1) >= expression.length()) {
        	// A missing file ID gets a fresh non-committed ID, so two parses of the same string
        	// yield different file IDs.
        	return new MDFRichTextImpl(null, uuid, fileId != null && !fileId.isEmpty() ? fileId : IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(UUIDFactory.generateGUID()), checkSum != null && !checkSum.isEmpty() ? checkSum : null, hasDirectFormats);
        }

        /* parse the base62 digits of the length to a long */
        try {
	        // A NumberFormatException here is caught below and turns the input into text-only rich
	        // text.
	        long plainTextLength = Base62Utilities.parseBase62(encodedLengthOfPlainText);

	        /* check if length fits the total string length */
	        if (!ignoreLengthOfString && parsePosition+plainTextLength != expression.length()) {
	            /* This is a text-only rich text */
	            return MDFRichTextUtil.createMDFRichTextFromString(expression, uuid, fileId, false);
	        }
	        /* check if it is a text-only string */
            String plainText = expression.substring(parsePosition);
	        // All three fields empty and a "000" prefix means the header carries no identity, so
	        // only the trailing text is kept.
	        if (uuid.isEmpty() && fileId != null && fileId.isEmpty() && checkSum != null && checkSum.isEmpty()) {
	        	if(expression.startsWith("000")) {
	        		return MDFRichTextUtil.createMDFRichTextFromString(plainText);
	        	}
	        }

	        /* compute the checksum from the plain text if none was given */
	        if ((checkSum == null || checkSum.isEmpty()) && plainText != null && !plainText.isEmpty()) {
	        	// The checksum uses the platform default charset via getBytes(), so the result can
	        	// differ between platforms.
	        	checkSum = MDFRichTextImpl.createCheckSum(Collections.singletonList(plainText.getBytes()));
	        }
	        /* extract text */
	        return new MDFRichTextImpl(plainText, uuid, fileId != null && !fileId.isEmpty() ? fileId : IMDFFileManager.NON_COMMITED_FILEID_PREFIX.concat(UUIDFactory.generateGUID()), checkSum, hasDirectFormats);


        } catch (NumberFormatException e) {
            /* This is a text-only rich text */
            return MDFRichTextUtil.createMDFRichTextFromString(expression, uuid, fileId, false);
        }
    }

    /**
     * Each field is one base62 digit giving its length, followed by that many characters; returns
     * the index of the field's last character, or -1 if the digit is invalid or the field runs
     * past the end.
     */
    private static int getNextParsePosition(String text, int parsePosition) {
        if(parsePosition > -1 && parsePosition < text.length()) {
            int length = Base62Utilities.getBase62Digit(text.charAt(parsePosition));
            if(length > -1) {
            	int valueParsePosition = parsePosition+1;
            	// Example: at position 0 a digit of value 3 covers characters 1..3, so 3 must be
            	// below the length and 4 is returned.
            	if(valueParsePosition+length-1 < text.length()) {
            		return valueParsePosition+length;
            	}
            }
        }
        return -1;
    }

    /**
     * Reads only the UUID and file ID fields, without the checks of convertExpressionToRichText;
     * the UUID is not matched against the hex pattern.
     */
    public static Pair<String, String> getRichTextUUIDandFileId(String richTextEncodedString) {
        if(richTextEncodedString == null)
            return null;

        int parsePosition = 0;
        int previousParsePosition = 0;


        if (richTextEncodedString.length() > 0) {
            char firstChar = richTextEncodedString.charAt(0);
            switch (firstChar) {
                case '+':
                    parsePosition=1;
                    previousParsePosition = 1;
                    break;
                case '-':
                    parsePosition=1;
                    previousParsePosition = 1;
                    break;
                default:
                    break;
            }
        }

        // next character must be a valid base62 digit
        parsePosition = getNextParsePosition(richTextEncodedString, parsePosition);

        //check for -1 : invalid base62 digit or cut text
        if (parsePosition < 0) {
            // Either element of the pair may be null, but the pair itself is null only for null
            // input.
            return new Pair<>(null, null);
        }

        //retrieve uuid String
        String uuid = richTextEncodedString.substring(previousParsePosition+1, parsePosition);

        previousParsePosition = parsePosition;
        // next character must be a valid base62 digit
        parsePosition = getNextParsePosition(richTextEncodedString, parsePosition);
        //check for -1 : invalid base62 digit or cut text
        if (parsePosition < 0) {
            return new Pair<>(uuid, null);
        }

        //retrieve fileID
        String fileId = richTextEncodedString.substring(previousParsePosition+1, parsePosition);

        return new Pair<>(uuid, fileId);

    }
}
