/*
 * Parses a .docx stream with Apache POI into an XDocument tree of paragraphs, tables, rows, cells
 * and content-control nodes, each marked with start and end offsets on one running character
 * count. docx2Text checks the document, then walks its top-level body elements through
 * appendBodyElementText, which dispatches by element type. The paragraph, table and SDT helpers
 * call back into that dispatcher for nested content. Each helper takes the current offset and
 * returns the advanced one, so ranges only stay contiguous if elements are visited in document
 * order.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.common.pojo.doc.Cell;
import kd.conc.conbs.common.pojo.doc.Container;
import kd.conc.conbs.common.pojo.doc.Element;
import kd.conc.conbs.common.pojo.doc.Enter;
import kd.conc.conbs.common.pojo.doc.Paragraph;
import kd.conc.conbs.common.pojo.doc.Row;
import kd.conc.conbs.common.pojo.doc.SDT;
import kd.conc.conbs.common.pojo.doc.Tab;
import kd.conc.conbs.common.pojo.doc.Table;
import kd.conc.conbs.common.pojo.doc.Text;
import kd.conc.conbs.common.pojo.doc.XDocument;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ICell;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTCell;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class WordSTDHelper {
    private final static Log log = LogFactory.getLog(WordSTDHelper.class);
    /**
     * Returns a root spanning offset 0 to the total length. Any exception thrown while walking the
     * elements, including runtime ones, becomes a KDBizException with a generic message. I/O
     * failures are logged before being rethrown the same way.
     */
    public static XDocument docx2Text(InputStream inputStream) {
        Integer index=0;
        XDocument xDocument = new XDocument();
        xDocument.setStart(index);
        try (XWPFDocument document = new XWPFDocument(inputStream)) {
            // Validation runs before any node is built, so a rejected document produces no partial
            // tree.
            Boolean valid = checkValid(document);
            if (!valid) {
                throw new KDBizException(ResManager.loadKDString("文档中存在不能识别的元素。","WordSTDHelper_1","conc-conbs", new Object[0]));

            }
            try {
                List<IBodyElement> bodyElements =  document.getBodyElements();
                for (IBodyElement bodyElement:bodyElements){
                    // The offset is reassigned after every element because Integer is immutable
                    // and each helper returns the new value.
                    index = appendBodyElementText(xDocument, bodyElement, index);
                }
            } catch (Exception e){
                throw new KDBizException(ResManager.loadKDString("文档解析异常。","WordSTDHelper_0","conc-conbs", new Object[0]));

            }
        }catch (IOException e){
            log.error("获取文件内容结构失败",e);
            throw new KDBizException(ResManager.loadKDString("文档解析异常。","WordSTDHelper_0","conc-conbs", new Object[0]));
        }
        xDocument.setEnd(index);
        return xDocument;

    }

    /**
     *  Handles XWPFParagraph, XWPFTable and XWPFSDT elements; others are skipped.
     */
    private static Integer appendBodyElementText(Container<Element> container, IBodyElement e, Integer index) {
        // Element types other than these three add no node and leave the offset unchanged. Since
        // checkValid rejects top-level SDTs, the SDT branch is reached only for SDTs nested in
        // table cells or other SDTs.
        List<Element> elements = container.getElements();
        if (e instanceof XWPFParagraph) {
            Paragraph paragraph = new Paragraph();
            paragraph.setStart(index);
            index = appendParagraphText(paragraph, (XWPFParagraph)e, index);
            paragraph.setEnd(index);
            elements.add(paragraph);
        }else if (e instanceof XWPFTable) {
            Table table = new Table();
            table.setStart(index);
            index = appendTableText(table, (XWPFTable)e, index);
            table.setEnd(index);
            elements.add(table);
        }
        else if (e instanceof XWPFSDT) {
            SDT sdt = new SDT();
            sdt.setStart(index);
            index = appendSDTText((XWPFSDT)e, sdt, index);
            sdt.setEnd(index);
            elements.add(sdt);
        }
        return index;
    }

    /**
     * Children are added to the SDT node itself, so its range covers exactly its children's
     * ranges.
     */
    private static Integer appendSDTText(XWPFSDT e, SDT sdt, Integer index) {
        IBody body = e.getBody();
        List<IBodyElement> bodyElements = body.getBodyElements();
        for (IBodyElement bodyElement : bodyElements) {
            index= appendBodyElementText(sdt, bodyElement, index);
        }
        return index;
    }

    private static Integer appendParagraphText(Paragraph parParagraph, XWPFParagraph paragraph, Integer index) {
        List<Element> elements = parParagraph.getElements();
        List<XWPFRun> runs = paragraph.getRuns();
        for (XWPFRun xRun:runs){
            Text textElement = new Text();
            textElement.setStart(index);
            String eleText = xRun.toString();
            // An empty run still gets one space, so it occupies one offset unit. For example, runs
            // "ab", "" and "c" starting at 0 give the ranges [0,2), [2,3) and [3,4), followed by
            // the Tab at [4,5).
            if (eleText==null || eleText.isEmpty()) {
                textElement.setText(" ");
            }else {
                // Any underline pattern other than NONE marks the text as underlined.
                if (xRun.getUnderline() != UnderlinePatterns.NONE) {
                    textElement.setText(eleText);
                    textElement.setUnderLine(Boolean.TRUE);

                }else {
                    textElement.setText(eleText);
                }
            }
            index = index + textElement.getText().length();
            textElement.setEnd(index);
            elements.add(textElement);
        }
        // Every paragraph ends with a one-unit Tab, even one with no runs, so an empty paragraph
        // still spans one unit.
        Tab tab = new Tab();
        tab.setStart(index);
        index++;
        tab.setEnd(index);
        elements.add(tab);
        return index;
    }
    private static Integer appendTableText(Table parTable, XWPFTable table, Integer index) {
        List<Row> parRows = parTable.getElements();
        for (XWPFTableRow xwpfTableRow : table.getRows()) {
            Row pRow = new Row();
            pRow.setStart(index);
            List<ICell> cells = xwpfTableRow.getTableICells();
            List<Element> parCells = pRow.getElements();
            for (ICell iCell : cells) {
                Cell parCell = new Cell();
                // The cell starts at the current offset. A cell with no body elements ends with
                // start equal to end.
                parCell.setStart(index);
                parCells.add(parCell);
                if (iCell instanceof XWPFTableCell) {
                    List<IBodyElement> bodyElements = ((XWPFTableCell) iCell).getBodyElements();
                    for (IBodyElement bodyElement : bodyElements) {
                        index = appendBodyElementText(parCell, bodyElement, index);
                    }
                }else if (iCell instanceof XWPFSDTCell){
                    IBody body = ((XWPFSDTCell) iCell).getBody();
                    List<IBodyElement> bodyElements = body.getBodyElements();
                    for (IBodyElement bodyElement : bodyElements) {
                        index = appendBodyElementText(parCell, bodyElement, index);
                    }
                }
                parCell.setEnd(index);
            }
            // Each row closes with a one-unit Enter after its last cell. For example, two cells
            // each holding paragraph "x" give cell ranges [0,2) and [2,4), the Enter at [4,5) and
            // the row at [0,5).
            Enter enter = new Enter();
            enter.setStart(index);
            index++;
            enter.setEnd(index);
            parCells.add(enter);
            parRows.add(pRow);
            // The row's end is set after the Enter, so the row range includes it.
            pRow.setEnd(index);

        }
        return index;
    }


    /**
     * Rejects documents containing hyperlinks or top-level content controls (SDT).
     */
    private static Boolean checkValid(XWPFDocument document) {
        // The flag is never changed. The method returns true only when the document has no
        // hyperlinks and no SDT among its top-level body elements.
        Boolean flag = true;
        XWPFHyperlink[] hyperlinks =  document.getHyperlinks();
        if (hyperlinks.length>0){
            return false;
        }
        // Only top-level body elements are scanned here. SDTs inside tables pass this check and
        // are handled during traversal.
        List<IBodyElement> bodyElements =  document.getBodyElements();
        for (IBodyElement bodyElement:bodyElements){
            if (bodyElement instanceof XWPFSDT){
                return false;
            }
        }
        return flag;
    }
}
