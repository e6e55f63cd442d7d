/*
 * Reads and writes a list of BookmarkItem annotations as an XML file. The outer methods create a
 * fresh AnnotationXml for each call, and no state is kept between calls. Reading is a pull-parser
 * descent: annotationSet leads to each annotation, then to its target and content, and setters
 * fill one BookmarkItem per annotation while unknown elements are skipped whole. Writing
 * serializes the whole document in memory with an, dc and xhtml prefixes, then writes it to the
 * file. Failures are logged or printed instead of thrown, so callers get an empty list or no file.
 */
package de.lorbevex.ekz.onleihe.reader.loan;

import android.graphics.Point;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;

public class AnnotationStore {

	/**
	 * Inner class, so an instance needs an enclosing AnnotationStore.
	 */
	class AnnotationXml
	{
		/**
		 * Only bound as the xhtml prefix when writing; parsing matches elements by local name
		 * alone.
		 */
		private final String xhtmlNamespace = "http://www.w3.org/1999/xhtml";
	    
	    /**
	     * The stream is closed even when parsing throws; a null encoding lets the parser detect it
	     * from the document.
	     */
	    public ArrayList parse(InputStream in) throws XmlPullParserException, IOException {
	        try {
	            XmlPullParser parser = Xml.newPullParser();
	            // With namespaces processed, getName returns local names, so an:annotation matches
	            // "annotation".
	            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
	            parser.setInput(in, null);
	            // nextTag skips the declaration and whitespace to the root start tag, which
	            // readAnnotationSet requires to be annotationSet or it throws.
	            parser.nextTag();
	            return readAnnotationSet(parser);
	        } finally {
	            in.close();
	        }
	    }

	    public ArrayList<BookmarkItem> readAnnotationSet(XmlPullParser parser) throws XmlPullParserException, IOException {
			// A null namespace in require matches any namespace, so the prefixed elements written
			// below pass.
			final String ns = null;

			ArrayList<BookmarkItem> annotations = new ArrayList<BookmarkItem>();

			parser.require(XmlPullParser.START_TAG, ns, "annotationSet");
			// Each child start tag is consumed through its own end tag, so the next END_TAG seen
			// here is the root's; the written publication element is skipped.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("annotation")) {
					annotations.add(readAnnotation(parser));
				} else {
					skipElement(parser);
				}
			}
			return annotations;
		}

		public BookmarkItem readAnnotation(XmlPullParser parser) throws XmlPullParserException, IOException{
		    final String ns = null;
		    
			BookmarkItem annotation = new BookmarkItem();
		    
	        parser.require(XmlPullParser.START_TAG, ns, "annotation");
	        
	        // title is stored through setDateText, and creator falls through to skipElement.
	        while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("identifier")) {
					annotation.setUuid(readText(parser));
				} else if (name.equals("date")) {
					annotation.setDate(readDate(parser));
				} else if (name.equals("title")) {
					annotation.setDateText(readText(parser));
				} else if (name.equals("target")) {
				    readTarget(parser, annotation);
				} else if (name.equals("content")) {
				    readContent(parser, annotation);
				} else {
					skipElement(parser);
				}
			}
	        
	        return annotation;
		}

		private void readTarget(XmlPullParser parser, BookmarkItem annotation) throws IOException, XmlPullParserException{
		    final String ns = null;

		    parser.require(XmlPullParser.START_TAG, ns, "target");
		    while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		        }
		        String name = parser.getName();
		        if (name.equals("fragment")) {
		            // A missing attribute comes back as "", so setRange always gets non-null
		            // strings.
		            String start = readAttribute(parser,"start");
		            String end = readAttribute(parser, "end");
		            annotation.setRange(start, end);
		            // Consumes the fragment's children up to its END_TAG, keeping the text child
		            // as the note text.
		            while (parser.next() != XmlPullParser.END_TAG) {
		  	            if (parser.getEventType() != XmlPullParser.START_TAG) {
					        continue;
				        }
		  	            if (parser.getName().equals("text")) {
		  	            	annotation.setNoteText(readText(parser));
		  	            }
		  	        }		  	        		  	        
		  	    } else {
		            skipElement(parser);
		        }
		    }
		}
		
		/**
		 * Yields the current time when the element is empty or does not parse, so a null date
		 * written as "" reads back as the time of reading.
		 */
		private Date readDate(XmlPullParser parser) throws IOException, XmlPullParserException {
			String date = readText(parser);
	        Date d = new Date();

	        try
			{
			    if(!date.isEmpty())
			    {
			    	// Same pattern and zone as formatDate, so text written there parses back to
			    	// the same instant.
			    	SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ");
					format.setTimeZone(TimeZone.getTimeZone("GMT"));

					d = format.parse(date);
			    }
			}
			catch(ParseException ex)
			{
				Log.e("de.lorbevex.ekz.onleihe", "Date parse exception");
				
				ex.printStackTrace();
			}
		    
	        return d;
		}

	    private void readContent(XmlPullParser parser, BookmarkItem annotation) throws IOException, XmlPullParserException{
		    final String ns = null;

		    // A date child sets the edit date and a text child sets the annotation text.
		    parser.require(XmlPullParser.START_TAG, ns, "content");
		    while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) {
				    continue;
				}
		        String name = parser.getName();
				if (name.equals("date")) {
					Date d = readDate(parser);
					annotation.setEditDate(d);
				} else if (name.equals("text")) {
					String text = readText(parser);
					annotation.setAnnotationText(text);
				}else {
				    skipElement(parser);
		        }
		    }
		}
		
		/**
		 * Linear scan of the current start tag's attributes by name, returning "" when none
		 * matches.
		 */
		private String readAttribute(XmlPullParser parser, String attributeName) throws IOException, XmlPullParserException{
		    int count = parser.getAttributeCount();

		    for(int i=0;i<count;i++)
		    {
		    	if(attributeName.equals(parser.getAttributeName(i)))
		    	{
		    		return parser.getAttributeValue(i);
		    	}
		    }
		    return "";
		}
		
		/**
		 * Called on a START_TAG; for <x>abc</x> it returns "abc", and for <x/> next() is already
		 * the END_TAG, so it returns "". Either way the parser ends on the element's END_TAG, as
		 * the callers' loops need.
		 */
		private String readText(XmlPullParser parser) throws
		IOException, XmlPullParserException {
		    String result = "";
		    if (parser.next() == XmlPullParser.TEXT) {
		        result = parser.getText();
		        parser.nextTag();
		    }
		    return result;
		}

		private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {

	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        // Counts nesting from the current start tag: for <a><b/></a> depth goes 1, 2, 1, 0 and
	        // stops on a's end tag.
	        int depth = 1;
	        while (depth != 0) {
	            int next = parser.next();
	            switch (next) {
	                case XmlPullParser.END_TAG:
	                    depth--;
	                    break;
	                case XmlPullParser.START_TAG:
	                    depth++;
	                    break;
	            }
	        }
	     }

		/**
		 * Null gives "", which readDate later turns into the current time; the Z pattern writes
		 * the offset as +0000.
		 */
		private String formatDate(Date d){
			if(d==null)
			{
				return "";
			}
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));

			return format.format(d);
		}

		/**
		 * Builds the document into a string first and opens the file only afterwards, so a
		 * serializer failure leaves any existing file untouched.
		 */
		public void writeAnnotations(String destFile, List<BookmarkItem> annotations) {

			FileOutputStream fos = null;

			try {

				StringWriter stringWriter = new StringWriter();
				XmlSerializer s = Xml.newSerializer();
				s.setOutput(stringWriter);

				s.startDocument("UTF-8", true);

				final String anNamespace = "http://ns.adobe.com/digitaleditions/annotations";
				final String dcNamespace = "http://purl.org/dc/elements/1.1/";
				s.setPrefix("xhtml", xhtmlNamespace);
				s.setPrefix("dc", dcNamespace);
				s.setPrefix("an", anNamespace);

				s.startTag(anNamespace, "annotationSet");

				// The publication block always has an empty identifier and title.
				s.startTag(anNamespace, "publication");
				s.startTag(dcNamespace, "identifier");
				s.endTag(dcNamespace, "identifier");
				s.startTag(dcNamespace, "title");
				s.endTag(dcNamespace, "title");
				s.endTag(anNamespace, "publication");

				for (BookmarkItem bs : annotations) {
					s.startTag(anNamespace, "annotation");
					
					Point start = bs.getStartPoint();
					// x and y come from the start point, and width and height from the end point's
					// x and y; the parser ignores all four attributes.
					s.attribute(null, "x", String.format("%d", start.x));
					s.attribute( null, "y", String.format("%d", start.y));
							
					Point end = bs.getEndPoint(); 
					s.attribute( null, "width", String.format("%d",end.x));
					s.attribute( null, "height", String.format("%d",end.y));					
					
					s.attribute( null, "isvisible", bs.isVisible()?"True":"False");				

					s.startTag(dcNamespace, "identifier");
					s.text(bs.getUuid());
					s.endTag(dcNamespace, "identifier");
					s.startTag(dcNamespace, "date");
					s.text(formatDate(bs.getDate()));
					s.endTag(dcNamespace, "date");
					s.startTag(dcNamespace, "creator");
					// Every annotation gets the same fixed creator text.
					s.text("Creator id");
					s.endTag(dcNamespace, "creator");
					s.startTag(dcNamespace, "title");
					s.text(bs.getDateText());
					s.endTag(dcNamespace, "title");
					s.startTag(anNamespace, "target");
					s.startTag(anNamespace, "fragment");
					// These bookmark strings are what readTarget later passes back to setRange.
					s.attribute(null, "start", bs.getStartLocation().getBookmark());
					s.attribute(null, "end", bs.getEndLocation().getBookmark());
					s.startTag(anNamespace, "text");
					
					// A null note is written as an empty element and reads back as "", not null.
					String noteText = "";
					if(bs.getNoteText()!=null)
					{
						noteText = bs.getNoteText();
					}
					s.text(noteText);
					
					s.endTag(anNamespace, "text");
					s.endTag(anNamespace, "fragment");
					s.endTag(anNamespace, "target");

					s.startTag(anNamespace, "content");
					s.startTag(dcNamespace, "date");
					s.text(formatDate(bs.getEditDate()));
					s.endTag(dcNamespace, "date");

					s.startTag(anNamespace, "text");
					String annotationText = "";
					if(bs.getAnnotationText()!=null)
					{
						annotationText = bs.getAnnotationText();
					}
					s.text(annotationText);
					
					s.endTag(anNamespace, "text");
					s.endTag(anNamespace, "content");
					s.endTag(anNamespace, "annotation");
				}
				
				s.endTag(anNamespace, "annotationSet");
				s.endDocument();
                s.flush();

				String xmlString = stringWriter.toString();

				File f = new File(destFile);

				// Creates any missing parent directories before the stream is opened.
				f.getParentFile().mkdirs();
				fos = new FileOutputStream(destFile);

				fos.write(xmlString.getBytes());

			} catch (Exception e) {
				// Any failure is only printed, so the caller cannot tell that the file was not
				// written.
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	
	/**
	 * Returns an empty list when the file is missing or unreadable, since every exception is
	 * caught and logged.
	 */
	public ArrayList<BookmarkItem> readAnnotations(String fileName) {
		ArrayList<BookmarkItem> list = new ArrayList<BookmarkItem>();
		// result starts as the empty list so that any failure before parse returns it.
		ArrayList<BookmarkItem> result = list;
		
		InputStream is = null;

		try {
			is = new FileInputStream(fileName);		
			AnnotationXml annotationsXml = new AnnotationXml();
			result = annotationsXml.parse(is);
			
		} catch(Exception ex){
			Log.v("de.lorbevex.ekz.onleihe", "No annotations found!");
		}
		finally{
			// parse already closed the stream; this close covers a failure before parse was
			// reached.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.v("de.lorbevex.ekz.onleihe", "No annotations found!");
				// a failed close discards what was read
				result = list;
			}
		}
		
		return result;
	}
	
	/**
	 * Delegates to a new AnnotationXml; errors are printed there, not thrown.
	 */
	public void writeAnnotations(String fileName, List<BookmarkItem> annotations)
	{
		AnnotationXml annotationsXml = new AnnotationXml();
		annotationsXml.writeAnnotations(fileName, annotations);		
	}
}
