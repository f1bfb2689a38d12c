package com.cj.ajax;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This Taglib-handler will prepend the XHTML Snippet with several XML tags.
 * It:
 * <UL>
 * <LI>sets the contentType to "text/xml", if contentType=true and cond=true
 * <LI>will only output XML content if the cond=true (otherwise it just outputs the original content).
 * </UL>
 * <P>
 * It outputs a String that looks like this:
 * <P>
 * <code><PRE>
 * &lt;?xml version="1.0" encoding="UTF-8"?>
 * &lt;tagName request="/servelt_context/servlet_path" &gt;
 * &lt;![CDATA[
 * ...original contents...
 * ]]&gt;
 * &lt;/tagName>
 * </PRE></code>
 *
 */

 public class ToAjaxTag extends BodyTagSupport { 
 
	private String  tagName     = "text";  // Name for the top-level XML tag.
	private boolean contentType = false;   // If true (and cond is true), sets response content type to text/xml.
	private boolean cond        = true;    // Only wraps the content in XML if cond=true.
	private String  sBody       = null;

	public void setCond(boolean cond) {
		this.cond = cond;
   }
   
   public boolean getCond() {
		return cond;
   }
   
   public String getTagName() {
		return tagName;
   }
   
   public void setTagName(String tagName) {
		this.tagName = tagName;
   } 
   
   public void setContentType(boolean contentType) {
		this.contentType = contentType;
   }
   
   public boolean getContentType() {
		return contentType;
   }
   
   /**
    * After we have buffered the content, we we will trim() it.
    */
    
   public int doAfterBody() throws JspException {
   	BodyContent bc = getBodyContent();
   	
   	if (bc == null) {
   		sBody = "";
   	}
   	else {
   		sBody = bc.getString();
   	}
   	
   	// Trimming happens before wrapping, so whitespace at either end of the body never reaches the
   	// output, and sBody is non-null from here on.
   	sBody = sBody.trim();
   	
   	// Clear the body:
   	if (bc != null) {
   		// Drops the buffered copy so that only the text built in doEndTag is written, once.
   		bc.clearBody();
   	}
   	
   	// Returning SKIP_BODY means the body is evaluated only once.
   	return SKIP_BODY;
   }
   
   public int doEndTag() throws JspException {
   	StringBuffer sb = new StringBuffer("");

   	// Assumes an HTTP request. The URI is placed into the attribute as it is, and it is read even
   	// when cond is false.
   	String requestStr = ((HttpServletRequest)pageContext.getRequest()).getRequestURI();
   	
   	if (cond) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<");
			sb.append(tagName);
			sb.append(" request=\"");
			sb.append(requestStr);
			sb.append("\"");
			sb.append(">");
			sb.append("<![CDATA[\n");	
		}
		
   	// The body is never evaluated for an empty tag, so sBody may still be null here.
   	// Inside CDATA, each "]]>" is split over two sections so the section does not end early.
   	sb.append(sBody == null ? "" : cond ? sBody.replace("]]>", "]]]]><![CDATA[>") : sBody);
   	
   	if (cond) {
			sb.append("\n]]>\n");
			sb.append("</");
			sb.append(tagName);
			sb.append(">");
		}
		
   	// If we should change the content type, do it:
   	if (contentType && cond) {
			// This only has an effect if the response has not yet been committed by earlier
			// output.
			pageContext.getResponse().setContentType("text/xml");
   	}
   	
   	try {
			pageContext.getOut().write(sb.toString());
		}
		catch (IOException e) {
			throw new JspException("ToAjax tag: could write data");
		}
   	
   	// drop the data so this Object can be used again:
   	dropData();
   	
   	return EVAL_PAGE;
   }
	
	/**
	 * Called on a Tag handler to release state.
	 * The page compiler guarantees that JSP page implementation
	 * objects will invoke this method on all tag handlers,
	 * but there may be multiple invocations on doStartTag and doEndTag in between.
	 */
	 
	public void release() {
		dropData();
	}
	
	/**
	 * Drops internal data so Object can be reused.
	 */
	private void dropData() {
		tagName     = "text";
		contentType = false;
		cond        = true;
		sBody       = null;	
	}

}
