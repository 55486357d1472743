/*
 * Shared base for printouts built with OpenPDF: a fixed set of Times Roman fonts and helpers that
 * build table cells. Each cell is built by buildTextCell, which wraps the content in a Paragraph
 * and sets the border; the center and numeric variants then change only the horizontal alignment.
 */
package com.pelladex.machine.parts.print;

import org.openpdf.text.Chunk;
import org.openpdf.text.Element;
import org.openpdf.text.Font;
import org.openpdf.text.Paragraph;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfPCell;

public abstract class APdfPrint {

	/**
	 * FONT_BOLD and FONT_HEADER have identical settings: 10 pt bold.
	 */
	protected final static Font FONT_BOLD = new Font(Font.TIMES_ROMAN, 10, Font.BOLD);
	protected final static Font FONT_HEADER = new Font(Font.TIMES_ROMAN, 10, Font.BOLD);
	protected final static Font FONT_HEADER_VERY_BIG = new Font(Font.TIMES_ROMAN, 14, Font.BOLD);
	protected final static Font FONT_HEADER_BIG = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
	protected final static Font FONT_TEXT = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);
	protected final static Font FONT_TEXT_SMALL = new Font(Font.TIMES_ROMAN, 8, Font.NORMAL);

	/**
	 * Shorthand for a centered cell in FONT_TEXT with no border.
	 */
	protected PdfPCell buildCenterCell(String content) {
		return buildCenterCell(content, FONT_TEXT, Rectangle.NO_BORDER);
	}

	/**
	 * Right-aligns the cell, so columns of figures line up on their last digit.
	 */
	protected PdfPCell buildNumCell(String content, Font f, int border) {
		PdfPCell cell = buildTextCell(content, f, border);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		return cell;
	}
	
	protected PdfPCell buildCenterCell(String content, Font f, int border) {
		PdfPCell cell = buildTextCell(content, f, border);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		return cell;
	}

	protected PdfPCell buildTextCell(String content) {
		return buildTextCell(content, FONT_TEXT, Rectangle.NO_BORDER);
	}
	
	protected PdfPCell buildTextCell(String content, Font f, int border) {
		PdfPCell cell = new PdfPCell(new Paragraph(content, f));
		cell.setBorder(border);
		return cell;
	}
	
	/**
	 * Puts each chunk on its own line by appending a NEWLINE after every chunk, the last one
	 * included; with no chunks the cell holds an empty paragraph.
	 */
	protected PdfPCell buildTextCell(int border, Chunk ... chunks) {
		Paragraph paragraph = new Paragraph();
		for (Chunk chunk : chunks) {
			paragraph.add(chunk);
			paragraph.add(Chunk.NEWLINE);
		}
		PdfPCell cell = new PdfPCell(paragraph);
		cell.setBorder(border);
		return cell;
	}

}
