/*
 * Holds the settings for one comment placed on a PDF page, shown as text, image or signature, and
 * builds lowagie PDF objects from them on demand. The position is kept as a comma-separated string
 * and is parsed into a Rectangle only when getRectangle is called. The background image is kept as
 * Base64 and decoded by getImageBgBytes. Font colour is kept both as the hex string and as r, g, b
 * parts that getFont applies; setFontColor and the full constructor keep the two in step by
 * calling parseFontColor.
 */
package com.ca.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.codec.Base64;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Represent a comment that may be displayed as text, image or signature.
 * 
 *
 */
public class PdfSignatureComment {
	/**
	 * To specify the type of comment.
	 * IMAGE: to display the image for signature
	 * TEXT: just a textfield
	 * SIGNATURE: to display signature image and text.
	 *
	 */
	public enum Types
	{
		IMAGE,
        TEXT,
        SIGNATURE
	}
	
	/**
	 * Unique per instance: "com-" followed by a random UUID, set at construction and never
	 * changed.
	 */
	private final String id;
	private int page;
	private Types type;
	private String text;
	/**
	 * Raw "llx,lly,urx,ury" text; it is parsed only by getRectangle, so bad input is not detected
	 * until then.
	 */
	private String rectangle;
	private PdfHashSigner.FontName fontName;
	private PdfHashSigner.FontStyle fontStyle;
	private int fontSize; // point
	private String fontColor; // hex
	private String background; //Base64 string
	/**
	 * RGB parts, each 0 to 255, derived from fontColor by parseFontColor; they stay 0 (black)
	 * until it runs, which matches the "000000" default set by the shorter constructors.
	 */
	private int r, g, b;
	
	/**
	 * Defaults are Times New Roman, normal style, 13 pt, TEXT type and black; page, text and
	 * rectangle are left unset.
	 */
	public PdfSignatureComment()
	{
		id = String.format("com-%s", UUID.randomUUID().toString());
		fontName = PdfHashSigner.FontName.Times_New_Roman;
		fontStyle = PdfHashSigner.FontStyle.Normal;
		fontSize = 13;
		type = Types.TEXT;
		fontColor = "000000";
	}
	
	/**
	 * 
	 * @param type specify the type of comment
	 * @param rectangle specify the location of comment
	 * @param text content
	 * @param page to be display
	 */
	public PdfSignatureComment(Types type, String rectangle, String text, int page)
	{
		id = String.format("com-%s", UUID.randomUUID().toString());
		this.type = type;
		this.rectangle = rectangle;
		this.text = text;
		this.page = page;
		this.fontName = PdfHashSigner.FontName.Times_New_Roman;
		this.fontStyle = PdfHashSigner.FontStyle.Normal;
		this.fontSize = 13;
		this.fontColor = "000000";
	}
	
	/**
	 * Unlike the other constructors, this one parses fontColor into r, g, b, so a colour passed in
	 * here takes effect in getFont.
	 */
	public PdfSignatureComment(Types type, String rectangle, String text, int page, PdfHashSigner.FontName fontName, PdfHashSigner.FontStyle fontStyle, int fontSize, String fontColor, String imgBase64)
	{
		id = String.format("com-%s", UUID.randomUUID().toString());
		this.type = type;
		this.rectangle = rectangle;
		this.text = text;
		this.page = page;
		this.fontName = fontName;
		this.fontStyle = fontStyle;
		this.fontSize = fontSize;
		this.fontColor = fontColor;
		parseFontColor(fontColor);
		this.background = imgBase64;
	}
	
	public Types getType() {
		return type;
	}

	public void setType(Types type) {
		this.type = type;
	}

	/**
	 * Sets the location of the comment as a string of four comma separated integers
	 * used as the Rectangle coordinates. ex: "100,200,400,500"
	 * @param rectangle
	 */
	public void setRectangle(String rectangle)
	{
		this.rectangle = rectangle;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public PdfHashSigner.FontName getFontName() {
		return fontName;
	}

	public void setFontName(PdfHashSigner.FontName fontName) {
		this.fontName = fontName;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
		parseFontColor(fontColor);
	}

	/**
	 * Builds a new Font on every call. A fontSize below 4 is replaced by 10 and written back to
	 * the field, so getFontSize then returns 10; for example, a fontSize of 2 gives a 10 pt font.
	 */
	public Font getFont()
	{
		// set default font size as 10
		if(fontSize < 4) fontSize = 10;
		
		Font font =  new Font(GetBaseFont(fontName), fontSize);
		font.setColor(r, g, b);
		
		// BoldItalic combines BOLD and ITALIC with bitwise or; any unlisted style keeps 0, the
		// same as NORMAL.
		int fStyle = 0;
        switch (fontStyle)
        {
            case Normal:
                fStyle = Font.NORMAL;
                break;
            case Bold:
                fStyle = Font.BOLD;
                break;
            case Italic:
                fStyle = Font.ITALIC;
                break;
            case BoldItalic:
                fStyle = Font.BOLD | Font.ITALIC;
                break;
            case Underline:
                fStyle = Font.UNDERLINE;
                break;
            default:
                break;
        }
        
       
        font.setStyle(fStyle);
        
        return font;
	}
	
	/**
	 * Picks a TTF file under the relative "resources/" path, with TIMES.TTF as the default, and
	 * loads it with Identity-H encoding and embedding on. If that load fails it falls back to the
	 * library's default font, and if that also fails it returns null.
	 */
	private BaseFont GetBaseFont(PdfHashSigner.FontName name)
	{
		 String fntName = "TIMES.TTF";
	     switch (name)
	     {
	         case Times_New_Roman:
	             fntName = "TIMES.TTF";
	             break;
	         case Roboto:
	             fntName = "ROBOTOCONDENSED-REGULAR.TTF";
	             break;
	         case Arial:
	             fntName = "ARIAL.TTF";
	             break;
	         default:
	             break;
	     }
	     fntName = "resources/" + fntName;
	     
	     BaseFont bf = null;
	     try {
			bf = BaseFont.createFont(fntName, BaseFont.IDENTITY_H, true);
		} catch (DocumentException | IOException e) {
			e.printStackTrace();
			try {
				bf = BaseFont.createFont();
			} catch (DocumentException | IOException e1) {
				e1.printStackTrace();
			}
		}
	     
	     return bf;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}
	
	/**
	 * Any exception while decoding the Base64 background gives null instead of being passed on.
	 */
	public byte[] getImageBgBytes()
	{
		try {
			return Base64.decode(background);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null rather than throwing for a null or empty string, a part count other than four,
	 * or any part that is not an integer. For example, "100,200,400,500" gives lower-left
	 * (100,200) and upper-right (400,500), while "100, 200,400,500" gives null because parseInt
	 * rejects the space.
	 */
	public Rectangle getRectangle()
	{
		if(rectangle == null || "".equals(rectangle)) return null;
		
		String[] coordinates = rectangle.split(",");
		
		if(coordinates == null || coordinates.length != 4) return null;
		
		try {
			int llx = Integer.parseInt(coordinates[0]);
			int lly = Integer.parseInt(coordinates[1]);
			int urx = Integer.parseInt(coordinates[2]);
			int ury = Integer.parseInt(coordinates[3]);
			return new Rectangle(llx, lly, urx, ury);
		} catch (Exception ex)
		{
			return null;
		}		
	}

	public PdfHashSigner.FontStyle getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(PdfHashSigner.FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Resets r, g, b to 0 first, so null or unmatched input leaves the colour black. A leading "#"
	 * is added when missing, and the code must then be six or three hex digits in either case.
	 */
	public void parseFontColor(String colorcode)
	{
		r = 0;
		g = 0;
		b = 0;
		
		if(colorcode == null) return;
		
		if(!colorcode.startsWith("#"))
		{
			colorcode = String.format("#%s", colorcode);
		}		
		
		String pattern = "^(?i)#?(([0-9a-fA-F]{2}){3}|([0-9a-fA-F]){3})$";
		
		Pattern hexPattern = Pattern.compile(pattern);
		Matcher hexMatcher = hexPattern.matcher(colorcode);
		
		if(hexMatcher.find()) {
			String hex = colorcode.substring(1);
			// Three-digit shorthand doubles each digit, so "f80" becomes "ff8800".
			if (hex.length() == 3) hex = hex.replaceAll("(.)", "$1$1");
			// Splits the 24-bit value by masking and shifting: "FF8000" gives 0xFF8000, so r =
			// 255, g = 128 and b = 0.
			int hexInt = Integer.valueOf(hex, 16);
			r = (hexInt & 0xff0000) >> 16;
			g = (hexInt & 0xff00) >> 8;
			b = (hexInt & 0xff);
		}				
	}
}
