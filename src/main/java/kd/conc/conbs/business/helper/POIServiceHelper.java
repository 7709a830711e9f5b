/*
 * Extracts plain text and bookmark text from .docx Word documents with Apache POI. getContent
 * walks the body elements in document order, keeping separate counters into the paragraph and
 * table lists so each element is matched to its own paragraph or table. Paragraph text,
 * pipe-delimited table rows and content-control text are joined with newlines. getBookMarks
 * instead reads the raw DOM under the body: it collects bookmark start nodes recursively, then
 * reads the run text in the siblings that follow each one. countText counts the CJK ideographs,
 * ASCII letters and digits in a string.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.ISDTContents;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * poi 功能服务类
 * 
 */
public class POIServiceHelper {
	
	/**
	 * The constants are WordprocessingML node names compared with DOM node names by exact string
	 * equality, so a match needs the "w:" prefix to appear literally.
	 */
	private static final String RUN_NODE_NAME             = "w:r";
	
	private static final String TEXT_NODE_NAME            = "w:t";
	
	private static final String BOOKMARK_START_TAG        = "w:bookmarkStart";
	
	private static final String BOOKMARK_END_TAG          = "w:bookmarkEnd";
	
	private static final String BOOKMARK_ID_ATTR_ID       = "w:id";
	
	private static final String NODENAME_BODY             = "w:body";
	
	private static final String NODENAME_PARAGRAPH        = "w:p";
	
	private static final String BOOKMARK_ID_ATTR_NAME     = "w:name";
	
	private static final String STYLE_NODE_NAME           = "w:rPr";
	
	private static final String PARAGRAPH_PROPERTIES_NAME = "w:pPr";

	private static final Log logger = LogFactory.getLog(POIServiceHelper.class);
	
	/**
	 * Closes fileIn in the finally block whether parsing succeeds or fails, so callers must not
	 * reuse the stream afterwards.
	 */
	public static String getContent(InputStream fileIn) throws IOException {
		StringJoiner sj = new StringJoiner("\n");
		int docIndex = 0;
		int pIndex = 0;
		int tableIndex = 0;
		try (OPCPackage opcPackage = OPCPackage.open(fileIn);) {
			try( XWPFDocument xwpfDocument = new XWPFDocument(opcPackage)){
				//1、获取docx文档对象
				// 2、获取主体段落节点列表(所有段落节点的集合)
				List<XWPFTable> tables = xwpfDocument.getTables();
				List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
				List<IBodyElement> bodyElements = xwpfDocument.getBodyElements();
				// pIndex and tableIndex advance only when their element type is met. This relies
				// on getParagraphs and getTables listing the same elements in the same order as
				// getBodyElements. For a body of [P, T, P], the walk reads paragraphs[0], then
				// tables[0], then paragraphs[1].
				for (; docIndex < bodyElements.size(); docIndex++) {
					IBodyElement iBodyElement = bodyElements.get(docIndex);
					if (iBodyElement.getElementType() == BodyElementType.PARAGRAPH) {
						XWPFParagraph paragraph = paragraphs.get(pIndex);
						String paragraphTexts = handlerParagraph(paragraph);
						if (StringUtils.isNotEmpty(paragraphTexts)) {
							sj.add(paragraphTexts);
						}
						pIndex++;
					} else if (iBodyElement.getElementType() == BodyElementType.TABLE) {
						List<XWPFTableRow> rows = tables.get(tableIndex).getRows();
						tableIndex++;
						String tableText = handleTable(rows);
						if (StringUtils.isNotEmpty(tableText)) {
							sj.add(tableText);
						}
					} else if ((iBodyElement.getElementType() == BodyElementType.CONTENTCONTROL) && (iBodyElement instanceof XWPFSDT)) {
						String sdtText = handleLocked((XWPFSDT) iBodyElement);
						if (StringUtils.isNotEmpty(sdtText)) {
							sj.add(sdtText);
						}
					}
				}
			}
		} catch (InvalidFormatException e) {
			logger.error("打开docx文档异常，请联系管理员处理", e);
			// Wraps the format error in an IOException and keeps the cause, so callers handle a
			// single checked exception type.
			throw new IOException(e.toString(), e);
		}finally {
			if (fileIn != null) {
				fileIn.close();
			}
		}
		return sj.toString();
	}
	
	/**
	 * Reads the list fields of the content control by reflection, making each field accessible
	 * first. Only the first paragraph or nested control found is turned into text,
	 * and later items are ignored. Returns null when nothing is found or reflection fails.
	 */
	private static String handleLocked(XWPFSDT xwpfsdt) {
		ISDTContent content = xwpfsdt.getContent();
		if (content instanceof XWPFSDTContent) {
			XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
			try {
				Class<? extends XWPFSDTContent> contentClass = xwpfsdtContent.getClass();
				Field[] declaredFields = contentClass.getDeclaredFields();
				if (declaredFields.length > 0) {
					fieldLoop: for (Field declaredField : declaredFields) {
						if (declaredField != null) {
							declaredField.setAccessible(true);
							Object fieldValue = declaredField.get(xwpfsdtContent);
							if (fieldValue instanceof java.util.List) {
								@SuppressWarnings("rawtypes")
								List<ISDTContents> contentList = (List) fieldValue;
								for (ISDTContents isdtContents : contentList) {
									if (isdtContents instanceof XWPFParagraph) {
										return handlerParagraph((XWPFParagraph) isdtContents);

									} else if (isdtContents instanceof XWPFSDT) {
										return handleLocked((XWPFSDT) isdtContents);
									}
								}
								// A list field that holds neither a paragraph nor a nested control
								// sends the search on to the next declared field.
								continue fieldLoop;
							}
						}

					}
				}
			} catch (IllegalAccessException e) {
				logger.error("反射获取word结构失败。", e);
			}
		}
		return null;
	}

	/**
	 * Each row becomes its cells joined by "|" and wrapped in pipes, and rows are joined by
	 * newlines. Cells "x" and "y" give "|x|y|", and a row with no cells gives "||". An empty row
	 * list yields "", which getContent skips.
	 */
	private static String handleTable(List<XWPFTableRow> rows) {
		StringJoiner rowJoiner = new StringJoiner("\n");
		for (int i = 0; i < rows.size(); i++) {
			List<XWPFTableCell> tableCells = rows.get(i).getTableCells();
			StringJoiner cellJoiner = new StringJoiner("|");
			for (int j = 0; j < tableCells.size(); j++) {
				String cellText = tableCells.get(j).getText();
				cellJoiner.add(cellText);
			}
			rowJoiner.add("|" + cellJoiner.toString() + "|");
		}
		return rowJoiner.toString();
	}

	/**
	 * Returns null when the paragraph has no runs or its text is empty, so getContent and
	 * handleLocked add nothing for it. Otherwise the single-item joiner returns the text
	 * unchanged.
	 */
	private static String handlerParagraph(XWPFParagraph paragraph) {
		StringJoiner sj = new StringJoiner("\n");
		List<IRunElement> runs = paragraph.getIRuns();
		if (runs.isEmpty()) {
			return null;
		}
		String text = generateData(runs);
		if (StringUtils.isNotEmpty(text)) {
			sj.add(text);
			return sj.toString();
		}
		return null;
	}
	
	/**
	 * Only the first text element of each XWPFRun is read, through getText(0). Inline content
	 * controls contribute their whole content text. Runs whose text is null, empty or the literal
	 * string "null" are skipped.
	 */
	private static String generateData(List<IRunElement> runs) {
	    StringBuilder sb              = new StringBuilder();
	    for (IRunElement run : runs) {
	    	int value = -1;
	    	String text = "";
			if (run instanceof XWPFRun) {
				text = ((XWPFRun) run).getText(0);
				value = ((XWPFRun) run).getUnderline().getValue();
			}else if (run instanceof XWPFSDT) {
				ISDTContent content = ((XWPFSDT) run).getContent();
				text = content.getText();
			}
			if(text == null || "".equals(text) || "null".equals(text)) {
				continue;
			}
			// 带单下划线的空白内容以下划线占位
			if (value == UnderlinePatterns.SINGLE.getValue()&&text.trim().isEmpty()) {
				for(int i = 0; i<text.length(); i++) {
					sb.append("_");
				}
				continue;
			}
			sb.append(text);
		}

	    return sb.toString();
	}
	
	/**
	 * 获取书签信息
	 * 
	 * @param inputStream 合同文件
	 * @return
	 */
	public static List<Map<String, String>> getBookMarks(InputStream inputStream) {
		// On an IOException the failure is logged and an empty list is returned. Texts from all
		// start nodes go into one map keyed by bookmark name, so a repeated name keeps the last
		// text read. Only names starting with "var_text" reach the result, each as a map with
		// "key" and "value" entries. The output order follows HashMap iteration, not document
		// order. The input stream is not closed here.
		List<Map<String, String>> marks = new ArrayList<Map<String, String>>();
		Map<String, Object> bookMarks = new HashMap<>();
		XWPFDocument document = null;
		try {
			document = new XWPFDocument(inputStream);
		} catch (IOException e) {
			logger.error("获取书签失败", e);
		}
		if (document != null) {
			// 通过节点，获取所有的书签
			List<Node> startBookmarks = getBookmarkStartNodes(document);
			for (Node startBookmarkNode : startBookmarks) {
				Map<String, String> bookMark = getBookMarks(startBookmarkNode);
				if (!bookMark.isEmpty()) {
					bookMarks.putAll(bookMark);
				}
			}
		}
		if(marks != null) {
			for (Map.Entry<String, Object> mark : bookMarks.entrySet()) {
				String key = mark.getKey();
				Object value = mark.getValue();
				if (StringUtils.isNotEmpty(key) && key.startsWith("var_text")) {
					Map<String, String> bookmark = new HashMap<>();
					bookmark.put("key", key);
					bookmark.put("value", String.valueOf(value));
					marks.add(bookmark);
				}
			}
		}
		
		
		return marks;
	}

	/**
	 * 取出节点名称为 w:bookmarkStart 的节点,即书签开始节点
	 *
	 * @param docx 文档对象
	 * @return
	 */
	private static List<Node> getBookmarkStartNodes(final XWPFDocument docx) {
		// The search starts at the body DOM node, so only bookmarks inside the document body are
		// found.
		Node bodyNode = docx.getDocument().getBody().getDomNode();
		List<Node> bookmarkNodeList = new ArrayList<Node>();
		getBookmarkStartNodes(bodyNode, bookmarkNodeList);
		return bookmarkNodeList;
	}

	/**
	 * 递归取出节点名称为 BOOKMARK_START_TAG 的节点
	 *
	 * @param node           节点
	 * @param startNodes     书签开始节点集合
	 */
	private static void getBookmarkStartNodes(final Node node, List<Node> startNodes) {
		// Depth-first, in document order. Descent stops at bookmark start nodes, bookmark end
		// nodes and paragraph properties (w:pPr), so nothing beneath them is searched.
		if (node.getNodeName().equals(BOOKMARK_START_TAG)) {
			// 节点名称为 BOOKMARK_START_TAG
			startNodes.add(node);
		} else if (!node.getNodeName().equals(BOOKMARK_END_TAG) && !node.getNodeName().equals(PARAGRAPH_PROPERTIES_NAME)) {
			NodeList childNodes = node.getChildNodes();
			int j = childNodes.getLength();
			for (int i = 0; i < j; i++) {
				Node childNode = childNodes.item(i);
				getBookmarkStartNodes(childNode, startNodes);
			}
		}
	}

	/**
	 * 根据书签开始节点获取书签内容
	 *
	 * @param startNode 书签开始节点
	 * @return
	 */
	private static Map<String, String> getBookMarks(final Node startNode) {
		Map<String, String> bookMarks = new HashMap<>();
		// Each start node must carry a w:name attribute; otherwise getNamedItem yields null and
		// the chain throws.
		final String bookmarkName = startNode.getAttributes().getNamedItem(BOOKMARK_ID_ATTR_NAME).getNodeValue();
		Node nextNode = startNode.getNextSibling();
		/** 书签内容 */
		StringBuilder sb = new StringBuilder();
		// Only later siblings under the same parent are read. Reading stops at the first
		// w:bookmarkEnd, whatever its id, or at the end of that parent.
		while (nextNode != null && !nextNode.getNodeName().equals(BOOKMARK_END_TAG)) {
			if (BOOKMARK_START_TAG.equalsIgnoreCase(nextNode.getNodeName())) {
				final String bookmark = nextNode.getAttributes().getNamedItem(BOOKMARK_ID_ATTR_NAME).getNodeValue();
				// When the nested start is named _GoBack, the node right after it is also passed
				// over. Any other nested start is passed over without adding text.
				if ("_GoBack".equalsIgnoreCase(bookmark)) {
					// 书签中出现_GoBack时，特殊处理
					nextNode = nextNode.getNextSibling();
				}
			} else {
				append(nextNode, sb);
			}
			nextNode = nextNode.getNextSibling();
		}
		//只保存var_text_、risk_point_、const_开头的书签
		if (bookmarkName.startsWith("var_text_") || bookmarkName.startsWith("risk_point_") || bookmarkName.startsWith("const_")) {
			bookMarks.put(bookmarkName, sb.toString());
		}

		return bookMarks;
	}

	/**
	 * Only insertion (w:ins) and run (w:r) nodes add text. Deletions and every other node type add
	 * nothing.
	 */
	private static void append(Node node, StringBuilder valueBuilder) {
		if ("w:ins".equals(node.getNodeName())) {
			//修订的值也拿出来
			appendWR(node, valueBuilder);
		} else if (node.getNodeName().equals(RUN_NODE_NAME)) {
			appendWR(node, valueBuilder);
		} else if ("w:del".equals(node.getNodeName())) {
			//删除的内容，无需参与解析
		}
	}

	/**
	 * 递归拼接节点下 w:r 中 w:t 的文本
	 * 
	 * @param node
	 * @param valueBuilder
	 */
	private static void appendWR(Node node, StringBuilder valueBuilder) {
		// Recurses into nested runs, such as runs inside a w:ins, and appends the text of direct
		// w:t children. Other run children contribute nothing.
		NodeList runChildNodes = node.getChildNodes();
		for (int i = 0; i < runChildNodes.getLength(); i++) {
			Node childNode = runChildNodes.item(i);
			if (childNode.getNodeName().equals(RUN_NODE_NAME)) {
				appendWR(childNode, valueBuilder);
			}

			if (childNode.getNodeName().equals(TEXT_NODE_NAME)) {
				appendWT(childNode, valueBuilder);
			}
		}
	}
	
	/**
	 * Appends the node value of every child of the w:t element, which for its text child is the
	 * visible text.
	 */
	private static void appendWT(Node node, StringBuilder valueBuilder) {
		NodeList childNodes = node.getChildNodes();

		for (int k = 0; k < childNodes.getLength(); k++) {
			Node childNode = childNodes.item(k);
			String nodeValue = childNode.getNodeValue();
			valueBuilder.append(nodeValue);
		}
	}

	/**
	 * Removes every character outside U+4E00–U+9FA5, A–Z, a–z and 0–9, then returns the remaining
	 * length. For example, "合同 A-1。" becomes "合同A1", giving 4. A null input gives 0.
	 */
	public static int countText(String text){
		if(text == null){
			return 0;
		}

		String cleaned = text.replaceAll("[^\\u4e00-\\u9fa5a-zA-Z0-9]", "");
		logger.info("纯字数的合同:"+cleaned);
		return cleaned.length();

	}
}
