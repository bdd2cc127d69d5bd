/*
 * Splits a CSV or TSV file into one EmbeddedContent per row. The constructor builds two Commons
 * CSV formats from a named base format and optional overrides, and split wraps the stream callable
 * in a lazy container. The container's open() picks the TSV or CSV format, detects the character
 * set, builds the parser and maps column indices to header names. hasNext, peekNextID and next
 * then pull one record at a time through a one-item lookahead that ends on a sentinel, so open
 * must run before any of them, and close closes the buffered stream.
 */
package crawler.common.splitter.impl;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.Splitter;
import crawler.common.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVSplitter implements Splitter {
	
    private static final Logger LOG = LoggerFactory.getLogger(CSVSplitter.class);

	public static final String DEFAULT_FORMAT = "default", EXCEL_FORMAT = "excel", MYSQL_FORMAT = "mysql", RFC_FORMAT = "rfc";
	public static final String[] FORMATS = { DEFAULT_FORMAT, EXCEL_FORMAT, MYSQL_FORMAT, RFC_FORMAT };
	public static final String CSV_MIME_TYPE = "text/csv", TSV_MIME_TYPE = "text/tab-separated-values";
	
	
	
	private CSVFormat csvFormat;
	private CSVFormat tsvFormat;
	private String idColumn;
	private String charSetOverride;
	
	
	
	/**
	 * The format name is matched case-insensitively against FORMATS, and anything else throws. The
	 * delimiter override uses only its first character and changes the CSV format alone. A null
	 * comment override keeps the base marker, an empty one removes it, and otherwise its first
	 * character becomes the marker in both formats.
	 */
	public CSVSplitter(String csvFormat, boolean hasHeader, String idColumn, String csvDelimOverride, String commentCharOverride, String charSetOverride) {
		
		switch(csvFormat.toLowerCase()) {
			case DEFAULT_FORMAT: this.csvFormat = CSVFormat.DEFAULT; break;
			case EXCEL_FORMAT: this.csvFormat = CSVFormat.EXCEL; break;
			case MYSQL_FORMAT: this.csvFormat = CSVFormat.MYSQL; break;
			case RFC_FORMAT: this.csvFormat = CSVFormat.RFC4180; break;
			default: throw new IllegalArgumentException("CSV format must be one of: " + Arrays.toString(FORMATS));
		}
		
		// Bodge the TSV format
		tsvFormat = CSVFormat.TDF.withIgnoreSurroundingSpaces(false);
		
		
		if(null != csvDelimOverride && 0 < csvDelimOverride.length()) {
			this.csvFormat = this.csvFormat.withDelimiter(csvDelimOverride.charAt(0));
		}
		if(hasHeader) {
			// withHeader() with no names reads the header from the first record, and missing
			// column names allow blank header cells.
			this.csvFormat = this.csvFormat.withHeader().withAllowMissingColumnNames(true);
			tsvFormat = tsvFormat.withHeader().withAllowMissingColumnNames(true);
		}
		if(null != commentCharOverride) {
			if(0 == commentCharOverride.length()) {
				this.csvFormat = this.csvFormat.withCommentMarker(null);
				tsvFormat = tsvFormat.withCommentMarker(null);
			}
			else {
				char c = commentCharOverride.charAt(0);
				this.csvFormat = this.csvFormat.withCommentMarker(c);
				tsvFormat = tsvFormat.withCommentMarker(c);
			}
		}
		this.idColumn = idColumn;
		this.charSetOverride = charSetOverride;
		
	}

	@Override
	public boolean shouldSplit(String id, String mimeType) {
		// Only the ID's extension is checked here, case-insensitively, so "DATA.TSV" qualifies
		// even with a null or unrelated MIME type.
		String s = id.toLowerCase(Locale.US);
		if(s.endsWith(".csv") || s.endsWith(".tsv")) {
			return true;
		}
		if(null != mimeType) {
			String m = mimeType.toLowerCase(Locale.US);
			if(m.equals(CSV_MIME_TYPE) || m.equals(TSV_MIME_TYPE)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public EmbeddedContentContainer split(final String idPrefix, final String mimeType, final Callable<InputStream> isCallable, CrawlConfig config) throws Exception {
		// A null config, as in main, leaves diagnostic logging off.
		boolean diagnosticMode = false;
		if(null != config) {
			diagnosticMode = config.getGlobalBoolean("diagnosticMode");
		}
		return new CSVEmbeddedContentContainer(idPrefix, mimeType, isCallable, diagnosticMode);
	}

	
	
	// ========================================
	// PRIVATE INNER CLASSES / HELPERS...
	// ========================================
	
	private final class CSVEmbeddedContentContainer extends EmbeddedContentContainer {
		
		private final String idPrefix;
		private String mimeType;
		private final Callable<InputStream> isCallable;
		private final boolean diagnosticMode;
		
		private InputStream is;
		private Map<Integer,String> fieldNames;
		private long rowNumber;
		private Iterator<CSVRecord> itr;
		private EmbeddedContent next;
		private final boolean hasIDColumn;
		/**
		 * The sentinel is compared by identity, so a real row whose ID happens to equal this
		 * string never ends iteration.
		 */
		private final EmbeddedContent NO_MORE_ROWS = new EmbeddedContent("__NO_MORE_ROWS__");
		
		private CSVEmbeddedContentContainer(String idPrefix, String mimeType, Callable<InputStream> isCallable, boolean diagnosticMode) throws IOException {
			this.idPrefix = idPrefix;
			this.mimeType = mimeType;
			this.isCallable = isCallable;
			this.diagnosticMode = diagnosticMode;
			// A whitespace-only ID column counts as none, so rows get sequential numeric IDs.
			hasIDColumn = null != CSVSplitter.this.idColumn && !CSVSplitter.this.idColumn.trim().isEmpty();
		}

		@Override
		public void open() throws Exception {
			CSVFormat format;
			// ".tsv" may appear anywhere in the prefix, not just at its end; a TSV MIME type alone
			// also selects TSV but keeps the caller's spelling.
			if(idPrefix.toLowerCase(Locale.US).contains(".tsv")) {
				format = tsvFormat;
				mimeType = TSV_MIME_TYPE;
			}
			else if(null != mimeType && mimeType.toLowerCase(Locale.US).equals(TSV_MIME_TYPE)) {
				format = tsvFormat;
			}
			else {
				format = csvFormat;
				mimeType = CSV_MIME_TYPE;
			}
			is = new BufferedInputStream(isCallable.call());
			
			// Attempt to auto-detect the character encoding
			//  - take the best match, but prefer utf-8 if it is matched with at least the same confidence
			String charSet = "UTF-8";
			if(null != charSetOverride) {
				charSet = charSetOverride;
			}
			else {
				// The matches come best first. The first UTF-8 entry wins if it ties the top
				// score, e.g. [ISO-8859-1 60, UTF-8 60] gives UTF-8 but [ISO-8859-1 70, UTF-8 50]
				// keeps ISO-8859-1. The buffered stream lets the detector sample and reset before
				// parsing.
				CharsetMatch[] cms = new CharsetDetector().setDeclaredEncoding(charSet).setText(is).detectAll();
				if(null != cms && cms.length > 0) {
					charSet = cms[0].getName();
					int highConfidence = cms[0].getConfidence();
					for(CharsetMatch cm : cms) {
						if(cm.getName().equals("UTF-8")) {
							if(cm.getConfidence() >= highConfidence) {
								charSet = "UTF-8";
							}
							break;
						}
					}
				}
			}
			
			// Now create the parser!
			CSVParser parser = new CSVParser(new InputStreamReader(is, charSet), format);
			
			
			
			// This inverts the header map to index→name; without a header it stays empty and every
			// field is named by its index.
			fieldNames = new HashMap<Integer,String>();
			Map<String,Integer> headerMap = parser.getHeaderMap();
			if(null != headerMap) {
				for(Map.Entry<String,Integer> me : headerMap.entrySet()) {
					fieldNames.put(me.getValue(), me.getKey());
				}
			}
			itr = parser.iterator();
			
			
		}
		
		@Override
		public void close() {
			try {
				is.close();
			}
			catch(IOException e) {
				LOG.warn("Failed to close the CSV input-stream", e);
			}
		}

		@Override
		public boolean hasNext() {
			// Repeated calls do not skip rows, because a fetched row stays cached in next until
			// next() takes it.
			return checkAndSetNext();
		}

		@Override
		public String peekNextID() {
			ensureNext();
			return next.getID();
		}

		@Override
		public EmbeddedContent next() {
			ensureNext();
			EmbeddedContent ec = next;
			next = null;
			return ec;
		}
		
		private void ensureNext() {
			if(! checkAndSetNext()) {
				throw new IllegalStateException("No next item, check using hasNext()");
			}
		}
		
		private boolean checkAndSetNext() {
			// Once the sentinel is stored it stays, so the iterator is not asked again after the
			// end.
			if(null == next) {
				if(itr.hasNext()) {
					CSVRecord csvRow = itr.next();
					EmbeddedContent ec;
					
					// Generate an ID
					if(hasIDColumn) {
						String rowID;
						
						// Try ID by column name, then by column index
						if(null == (rowID = getRowIDByColumn(csvRow)) &&
								null == (rowID = getRowIDByColumnIndex(csvRow))) {
							LOG.warn("Failed to read ID for row {} of {}, autogenerating an ID", rowNumber, idPrefix);
							// The fallback is the zero-based count of rows already produced, so
							// the fourth row gets "3".
							rowID = Long.toString(rowNumber);
						}
						ec = new EmbeddedContent(idPrefix + rowID);
					}
					else {
						// Generate an ID
						ec = new EmbeddedContent(idPrefix + rowNumber);
						ec.markAsIntegerID();
					}
					
					// Blank or whitespace-only values are skipped; a value in an unnamed third
					// column is stored under "2".
					for(int i=0; i<csvRow.size(); i++) {
						String val = csvRow.get(i);
						if(null != val && ! val.trim().isEmpty()) {
							String fieldName = fieldNames.get(i);
							if(null == fieldName || fieldName.trim().isEmpty()) {
								fieldName = Integer.toString(i);
							}
							ec.setString(fieldName, val);
						}
					}
					
					// Add meta-data about the row
					ec.setDedupeable(false);
					// Set after the row values, this overwrites any column that is itself named
					// "mimeType".
					ec.setString("mimeType", mimeType);
					
					// Incremented only after the ID is built, so IDs and log messages use the
					// zero-based index of the current row.
					rowNumber++;
					next = ec;
				}
				else {
					next = NO_MORE_ROWS;
				}
			}
			return NO_MORE_ROWS != next;
		}
		
		private String getRowIDByColumn(CSVRecord csvRow) {
			String rowID = null;
			try {
				// Lookup by name throws when there is no header or the name is absent; an empty
				// value is thrown on purpose so all failures reach the same null result.
				rowID = csvRow.get(idColumn);
				if(null == rowID || rowID.trim().isEmpty()) {
					throw new RuntimeException("Null or empty ID value");
				}
			}
			catch(RuntimeException e) {
				rowID = null;
				
				if(diagnosticMode) {
					LOG.warn("Failed to read ID from column '{}' for row {} of {}", idColumn, rowNumber, idPrefix, e);
				}
			}
			return rowID;
		}
		
		private String getRowIDByColumnIndex(CSVRecord csvRow) {
			String rowID = null;
			try {
				// A numeric setting such as "0" reads the first column, and an index past the
				// row's end throws into the RuntimeException branch. A non-numeric name only
				// raises NumberFormatException, which is dropped quietly because the name lookup
				// has already logged its failure.
				rowID = csvRow.get(Integer.parseInt(idColumn));
				if(null == rowID || rowID.trim().isEmpty()) {
					throw new RuntimeException("Null or empty ID value");
				}
			}
			catch(NumberFormatException e) {
				// Ignore ... not an integer
			}
			catch(RuntimeException e) {
				rowID = null;
				
				if(diagnosticMode) {
					LOG.warn("Failed to read ID from column at index {} for row {} of {}", idColumn, rowNumber, idPrefix, e);
				}
			}
			return rowID;
		}
	}

	/**
	 * Command-line entry that splits the file named by the first argument with the default format,
	 * no header and no ID column, and logs each row.
	 */
	public static void main(String[] args) throws Exception {
		CSVSplitter s = new CSVSplitter("default", false, null, null, null, null);
		EmbeddedContentContainer ecc = null;
		try(FileInputStream fis = new FileInputStream(args[0])) {
			ecc = s.split(args[0], null, Utils.getInputStreamCallable(fis), null);
			ecc.open();
			while(ecc.hasNext()) {
				LOG.info("{}{}", Utils.NEWLINE, ecc.next().toString());
			}
		}
		finally {
			if(null != ecc) ecc.close();
		}
	}
}
