/*
 * Drives a WPS web office control embedded in a form by building editor calls on the server and
 * sending them to the client. Most public methods format a JavaScript snippet against the editor's
 * app object, embedding text through toJsString, and pass it to invokeJs. addMarkInRange,
 * modifyMark and setReadOnly instead build a Method with a "$0" parameter and pass it to invoke.
 * Both paths wrap the payload in a Data tagged WPSDOCPLAT and send it through sendAction as a
 * callEditorFunction action on the control's key. Methods that take a callBackId answer later: the
 * script calls sendResult with a JSON response of status, msg and data under type getCustomParam,
 * so results arrive through the client rather than as return values.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.WebOffice;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.WpsHighLightEnum;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.weboffice.Data;
import kd.conc.conbs.common.pojo.weboffice.EditorType;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;
import kd.conc.conbs.common.pojo.weboffice.Method;

/**
 * wps js api 辅助类
 */
public class WpsJsApiHelper {

    /**
     * Adds one bookmark over a character span by calling Bookmarks.Add. Here $0 maps to a list
     * holding one map, with Name and a Range of Start and End taken from the mark, so each call
     * sends a single bookmark spec.
     */
    public static void addMarkInRange(WebOffice view, MarkBook mark) {
        Method method = new Method("ActiveDocument.Bookmarks.Add($0)");
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> markInfoList = new ArrayList<>();
        Map<String, Object> markInfo = new HashMap<>();
        markInfo.put("Name", mark.getName());
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put("Start", mark.getStart());
        rangeMap.put("End", mark.getEnd());
        markInfo.put("Range", rangeMap);
        markInfoList.add(markInfo);
        map.put("$0", markInfoList);
        method.setParams(map);
        invoke(view, method);
    }

    /**
     * Replaces a bookmark's content through ReplaceBookmark. The keys are lowercase name, type and
     * value, and $0 holds a list that wraps the list of one info map, giving two levels of nesting
     * around the spec.
     */
    public static void modifyMark(WebOffice view, MarkBook mark) {
        Method method = new Method("ActiveDocument.Bookmarks.ReplaceBookmark($0)");
        Map<String, Object> map = new HashMap<>();
        List<Object> list = new ArrayList<>();
        List<Map<String, Object>> markInfoList = new ArrayList<>();
        Map<String, Object> markInfo = new HashMap<>();
        markInfo.put("name", mark.getName());
        markInfo.put("type", mark.getType());
        markInfo.put("value", mark.getValue());
        markInfoList.add(markInfo);
        list.add(markInfoList);
        map.put("$0", list);
        method.setParams(map);
        invoke(view, method);
    }

    /**
     * Sends SetReadOnly as a Method whose $0 is a one-element list holding {Value: isReadOnly}, so
     * the flag travels as an object property rather than a bare argument.
     */
    public static void setReadOnly(WebOffice view, Boolean isReadOnly) {
        Method method = new Method("ActiveDocument.SetReadOnly($0)");
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> markInfoList = new ArrayList<>();
        Map<String, Object> markInfo = new HashMap<>();
        markInfo.put("Value", isReadOnly);
        markInfoList.add(markInfo);
        map.put("$0", markInfoList);
        method.setParams(map);
        invoke(view, method);
    }

    /**
     * Sends no editor call at all: it changes the control's showNoChangeTip metadata through the
     * form view, keyed by the control's key.
     */
    public static void setShowNoChangeTip(WebOffice view, Boolean isShowTip) {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("showNoChangeTip", isShowTip);
        view.getView().updateControlMetadata(view.getKey(), fieldMap);
    }

    public static void setVisible(WebOffice view, String key, boolean visible) {

        // SwitchRevisionBtn is toggled through the Revisions object rather than a command bar. The
        // boolean formats as true or false, so visible=false yields SwitchRevisionBtn(false).
        if ("SwitchRevisionBtn".equals(key)) {
            String js = "const revisions = await app.ActiveDocument.Revisions;"
                    + "await revisions.SwitchRevisionBtn(%s);";
            invokeJs(view, String.format(js, visible));
        } else {
            // Any other key names a command bar and is quoted by toJsString, so a key such as Home
            // becomes CommandBars("Home").
            String js = "const bars = await app.CommandBars(%s);" + "bars.Visible=%s;";
            invokeJs(view, String.format(js, toJsString(key), visible));
        }
    }

    /**
     * Deletes each named bookmark in turn; a null or empty list sends nothing.
     */
    public static void clearBookMark(WebOffice view, List<String> bookMarks) {
        if (bookMarks != null && bookMarks.size() > 0) {
            // The list is serialized to JSON and then quoted again by toJsString, so the script
            // receives a string literal and JSON.parse rebuilds the array. For example, names a
            // and b arrive as "[\"a\",\"b\"]" and parse back to two names.
            String js = "const bookMarks = JSON.parse(%s);"
                    + "const markSize = await bookMarks.length;"
                    + "for (let i = 0; i < markSize; i++) {"
                    + "const value = bookMarks[i];"
                    + "app.ActiveDocument.Bookmarks.Item(value).Delete();"
                    + "}";
            invokeJs(view, String.format(js, toJsString(JSON.toJSONString(bookMarks))));
        }
    }

    /**
     * Replies success to callBackId without touching the document. It uses the same response shape
     * and sendResult envelope as save, so a listener can handle both the same way.
     */
    public static void triggerAfterSaveEvent(WebOffice view, String callBackId) {
        String js = "const callBackId = %s;"
                + "const response = {"
                + "status:'',"
                + "msg:'',"
                + "data:null,"
                + "setStatus: function(status) {"
                + "this.status = status;"
                + "},"
                + "setMsg: function(msg) {"
                + "this.msg = msg;"
                + "},"
                + "setData: function(data) {"
                + "this.data = data;"
                + "}"
                + "};"
                + "response.setStatus('success');"
                + "const returnJson = JSON.stringify(response);"
                + "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);";
        invokeJs(view, String.format(js, toJsString(callBackId)));
    }

    /**
     * Saves the active document in the editor and reports the outcome to callBackId through
     * sendResult.
     */
    public static void save(WebOffice view, String callBackId) {
        // Both 'ok' and 'nochange' count as success, so saving an unchanged document is not an
        // error. Any other result status becomes error, and the raw saveResult is attached as data
        // in either case.
        String js = "const callBackId = %s;"
                + "const saveResult = await app.ActiveDocument.Save();"
                + "console.log(saveResult);"
                + "const saveStatus = await saveResult.result;"
                + "const response = {"
                + "status:'',"
                + "msg:'',"
                + "data:null,"
                + "setStatus: function(status) {"
                + "this.status = status;"
                + "},"
                + "setMsg: function(msg) {"
                + "this.msg = msg;"
                + "},"
                + "setData: function(data) {"
                + "this.data = data;"
                + "}"
                + "};"
                + "if(saveStatus=='ok'||saveStatus=='nochange'){"
                + "response.setStatus('success');"
                + "}else{"
                + "response.setStatus('error');"
                + "}"
                + "response.setData(saveResult);"
                + "const returnJson = JSON.stringify(response);"
                + "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);";
        invokeJs(view, String.format(js, toJsString(callBackId)));
    }

    /**
     * Inserts data rows into the table whose range Start and End exactly equal the bookmark's. If
     * the bookmark is missing or no table matches, the script changes nothing, and only the first
     * matching table is used because of the break.
     */
    public static void insertTableRows(WebOffice view, String bookmark, String[][] data,
                                       int beforeRowIndex) {
        // Builds a JS array of arrays with each cell quoted by toJsString; for example
        // {{"a","b"},{"c"}} becomes [["a","b"],["c"]].
        StringJoiner tableJoiner = new StringJoiner(",");
        for (String[] row : data) {
            StringJoiner rowJoiner = new StringJoiner(",");
            for (String cell : row) {
                rowJoiner.add(toJsString(cell));
            }
            String rowJson = "[" + rowJoiner.toString() + "]";
            tableJoiner.add(rowJson);
        }
        String json = tableJoiner.toString();
        // An empty data array leaves the joiner empty, so no script is sent. A row with no cells
        // still yields [[]], which is sent.
        if (StringUtils.isNotEmpty(json)) {
            json = "[" + json + "]";
            // All blank rows are added first, data.length times at beforeRowIndex, and are then
            // filled in order starting at beforeRowIndex. Cell k goes to Cells.Item(k + 1), so
            // with beforeRowIndex 2 and two data rows, rows 2 and 3 are written.
            String js = "const bookMarkKey = %s;"
                    + "let beforeRowIndex = %s;"
                    + "var data = %s;"
                    + "const isExist = await app.ActiveDocument.Bookmarks.Exists(bookMarkKey);"
                    + "if (isExist) {"
                    + "const bookMark = await app.ActiveDocument.Bookmarks.Item(bookMarkKey);"
                    + "const start = await bookMark.Start;"
                    + "const end = await bookMark.End;"
                    + "const tables = await app.ActiveDocument.Tables;"
                    + "const count = await tables.Count;"
                    + "for (var i = 1; i <= count; i++) {"
                    + "const table = await tables.Item(i);"
                    + "const range = await table.Range;"
                    + "const tableStart = await range.Start;"
                    + "const tableEnd = await range.End;"
                    + "if (start == tableStart && end == tableEnd) {"
                    + "const rows = await table.Rows;"
                    + "for (let j = 0; j < data.length; j++) {"
                    + "await rows.Add(beforeRowIndex);"
                    + "}"
                    + "for (let j = 0; j < data.length; j++) {"
                    + "var rowData = data[j];"
                    + "for (let k = 0; k < rowData.length; k++) {"
                    + "const cellData = rowData[k];"
                    + "const cell = await rows.Item(beforeRowIndex).Cells.Item(k + 1);"
                    + "const range = await cell.Range;"
                    + "range.Text = cellData;"
                    + "}"
                    + "beforeRowIndex++;"
                    + "}"
                    + "break;"
                    + "}"
                    + "}"
                    + "}";
            // beforeRowIndex is formatted through %s and lands as a bare number. The json goes in
            // unquoted because it is already a JS array literal.
            invokeJs(view, String.format(js, toJsString(bookmark), beforeRowIndex, json));
        }
    }

    /**
     * Deletes the listed rows from the table whose range equals the bookmark's span; an empty
     * index array sends nothing.
     */
    public static void deleteTableRows(WebOffice view, String bookmark, int[] rowIndexs) {
        StringJoiner joiner = new StringJoiner(",");
        for (int index : rowIndexs) {
            joiner.add(String.valueOf(index));
        }
        String json = joiner.toString();
        if (StringUtils.isNotEmpty(json)) {
            json = "[" + json + "]";
            // The script bubble-sorts the indexes into descending order before deleting, so
            // removing a higher row never shifts a lower one still waiting to be deleted. For
            // example, [2, 5, 3] is deleted as 5, 3, 2, each index passed straight to rows.Item.
            String js = "const bookMarkKey = %s;"
                    + "const rowIndexs = %s;"
                    + "for (let i = 0; i < rowIndexs.length - 1; i++) {"
                    + "for (let j = 0; j < rowIndexs.length - 1 - i; j++) {"
                    + "if (rowIndexs[j] < rowIndexs[j + 1]) {"
                    + "[rowIndexs[j], rowIndexs[j + 1]] = [rowIndexs[j + 1], rowIndexs[j]];"
                    + "}"
                    + "}"
                    + "}"
                    + "const isExist = await app.ActiveDocument.Bookmarks.Exists(bookMarkKey);"
                    + "if (isExist) {"
                    + "const bookMark = await app.ActiveDocument.Bookmarks.Item(bookMarkKey);"
                    + "const start = await bookMark.Start;"
                    + "const end = await bookMark.End;"
                    + "const tables = await app.ActiveDocument.Tables;"
                    + "const count = await tables.Count;"
                    + "for (var i = 1; i <= count; i++) {"
                    + "const table = await tables.Item(i);"
                    + "const range = await table.Range;"
                    + "const tableStart = await range.Start;"
                    + "const tableEnd = await range.End;"
                    + "if (start == tableStart && end == tableEnd) {"
                    + "const rows = await table.Rows;"
                    + "for (let i = 0; i < rowIndexs.length; i++) {"
                    + "const rowIndex = rowIndexs[i];"
                    + "const row = await rows.Item(rowIndex);"
                    + "console.log('rowIndex:' + rowIndex);"
                    + "row.Delete();"
                    + "}"
                    + "break;"
                    + "}"
                    + "}"
                    + "}";
            invokeJs(view, String.format(js, toJsString(bookmark), json));
        }
    }

    /**
     * Sets HighlightColorIndex on the range of every named bookmark to the enum's code. The list
     * is serialized with SerializationUtils, quoted again by toJsString and parsed back in the
     * script, as in clearBookMark.
     */
    public static void addBookMarkHighLight(WebOffice view, List<String> bookMarkColorList,
                                            WpsHighLightEnum colorEnum) {
        String bookMarkColorStr = SerializationUtils.toJsonString(bookMarkColorList);
        String wpsJs = "const bookMarks = await JSON.parse(%s); "
                + "const markSize = await bookMarks.length; "
                + "for (let i = 0; i < markSize; i++) { "
                + "const value = bookMarks[i]; "
                + "app.ActiveDocument.Bookmarks.Item(value).Range.HighlightColorIndex = %d; "
                + "}";
        invokeJs(view, String.format(wpsJs, toJsString(bookMarkColorStr), colorEnum.getCode()));
    }

    /**
     * Searches the range from findBegin to findEnd for each word and collects the matches as
     * KeyWord records of word, occurrence number, start and end. These records are only logged to
     * the console as JSON and nothing is sent back. A null or empty list sends nothing.
     */
    public static void highLightInRange(WebOffice view, int findBegin, int findEnd,
                                        List<String> words) {
        if (words != null && words.size() > 0) {
            // Out-of-range bounds fall back to the document's limits. A begin past the document
            // end resets to the document start, and an end of 0 or past the document end resets to
            // the document end, so findEnd 0 means search to the end.
            String js = "const findWrods = JSON.parse(%s);"
                    + "let findBegin = %s;"
                    + "let findEnd = %s;"
                    + "const docRange = await app.ActiveDocument.GetDocumentRange();"
                    + "let docBegin = await docRange.Start;"
                    + "let docEnd = await docRange.End;"
                    + "if (findBegin == null || findBegin > docEnd) {"
                    + "findBegin = docBegin;"
                    + "}"
                    + "if (findEnd == null || findEnd == 0 || findEnd > docEnd) {"
                    + "findEnd = docEnd;"
                    + "}"
                    + "const findRange = await app.ActiveDocument.Range(findBegin, findEnd);"
                    + "var keywords = [];"
                    + "let k = 0;"
                    + "const wordSize = await findWrods.length;"
                    + "for (let i = 0; i < wordSize; i++) {"
                    + "const value = findWrods[i];"
                    + "const results = await findRange.Find(value, false);"
                    + "const rLen = await results.length;"
                    + "if (rLen > 0) {"
                    + "let curIndex = 1;"
                    + "for (let i = 0; i < rLen; i++) {"
                    + "const result = await results[i];"
                    + "let start = await result.pos;"
                    + "let end = start + (await result.len);"
                    + "const wordRange = await app.ActiveDocument.Range(start, end);"
                    + "const text = await wordRange.Text;"
                    + "if (value == text) {"
                    + "var keyWord = new KeyWord(text, curIndex, start, end);"
                    + "keywords[k] = keyWord;"
                    + "k++;"
                    + "curIndex++;"
                    + "}"
                    + "}"
                    + "}"
                    + "}"
                    + "function KeyWord(word, index, start, end) {"
                    + "this.word = word;"
                    + "this.index = index;"
                    + "this.start = start;"
                    + "this.end = end;"
                    + "}"
                    + "console.log(JSON.stringify(keywords));";
            // A Find result becomes a KeyWord only when the range text equals the word exactly.
            // curIndex counts only those kept matches and restarts at 1 for each word, so the
            // third kept hit of a word gets index 3. The word list is double-encoded as in
            // clearBookMark.
            invokeJs(view, String.format(js, toJsString(JSON.toJSONString(words)), findBegin, findEnd));
        }
    }

    /**
     * Selects the named bookmark if it exists. In a read-only document it first scrolls the
     * bookmark's range into view, while in an editable document it only selects; a missing
     * bookmark does nothing.
     */
    public static void locate(WebOffice view, String bookMark) {
        String js = "const bookmark = %s;"
                + "const isExist = await app.ActiveDocument.Bookmarks.Exists(bookmark);"
                + "if (isExist) {"
                + "const isReadOnly = await app.ActiveDocument.ReadOnly;"
                + "if(isReadOnly){"
                + "const range = await app.ActiveDocument.Bookmarks.Item(bookmark).Range;"
                + "await app.ActiveDocument.ActiveWindow.ScrollIntoView(range);"
                + "await app.ActiveDocument.Bookmarks.Item(bookmark).Select();"
                + "}else{"
                + "await app.ActiveDocument.Bookmarks.Item(bookmark).Select();"
                + "}"
                + "}";
        invokeJs(view, String.format(js, toJsString(bookMark)));
    }

    /**
     * Polls every time milliseconds through setInterval until the page-count information reports a
     * truthy End. It then replies success to callBackId once and clears the timer. An exception
     * during a poll clears the timer without sending any reply for that id.
     */
    public static void addInitEventListener(WebOffice control, int time, String callBackId) {
        String js =
                "const callBackId = %s;" + "var intervalId = null;" + "const response = {"
                        + "status:'',"
                        + "msg:'',"
                        + "data:null,"
                        + "setStatus: function(status) {"
                        + "this.status = status;"
                        + "},"
                        + "setMsg: function(msg) {"
                        + "this.msg = msg;"
                        + "},"
                        + "setData: function(data) {"
                        + "this.data = data;"
                        + "}"
                        + "};"
                        + "async function poll() {"
                        + "try {"
                        + "console.log('listening...');"
                        + "const totalPages = await app.ActiveDocument.Range.Information(app.Enum.WdInformation.wdNumberOfPagesInDocument);"
                        + "const isEnd = await totalPages.End;"
                        + "if(isEnd){"
                        + "console.log('finish...');"
                        + "response.setStatus('success');"
                        + "const returnJson = JSON.stringify(response);"
                        + "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);"
                        + "clearInterval(intervalId);"
                        + "}"
                        + "} catch (error) {"
                        + "console.error('listening error:', error);"
                        + "clearInterval(intervalId);"
                        + "}"
                        + "}"
                        + "intervalId = setInterval(poll, %s);";
        invokeJs(control, String.format(js, toJsString(callBackId), time));
    }

    /**
     * Gathers the parts requested in infoParams (bookmarks, HTML content, paragraphs) into one
     * document object and returns it through sendResult. This happens only if the page-count End
     * is truthy; otherwise the script replies error with a localized not-yet-loaded message. A
     * null infoParams sends nothing.
     */
    public static void getDocumentInfo(WebOffice control, WpsInfoParams infoParams,
                                       String callBackId) {
        if (infoParams != null) {
            // isGetSomething records whether any part was requested. If none was, the loaded
            // branch builds an empty document but sends no reply, and only the not-loaded branch
            // ever answers.
            boolean isGetSomething = false;
            String js = "const callBackId = %s;"
                    + "const response = {"
                    + "status:'',"
                    + "msg:'',"
                    + "data:null,"
                    + "setStatus: function(status) {"
                    + "this.status = status;"
                    + "},"
                    + "setMsg: function(msg) {"
                    + "this.msg = msg;"
                    + "},"
                    + "setData: function(data) {"
                    + "this.data = data;"
                    + "}"
                    + "};"
                    + "const totalPages = await app.ActiveDocument.Range.Information(app.Enum.WdInformation.wdNumberOfPagesInDocument);"
                    + "const isEnd = await totalPages.End;"
                    + "if(isEnd){"
                    + "const document = {"
                    + "content: '',"
                    + "paragraphs: [],"
                    + "bookmarks: [],"
                    + "setContent: function(content) {"
                    + "this.content = content;"
                    + "},"
                    + "setParagraphs: function(paragraphs) {"
                    + "this.paragraphs = paragraphs;"
                    + "},"
                    + "setBookmarks: function(bookmarks) {"
                    + "this.bookmarks = bookmarks;"
                    + "}"
                    + "};";
            // Fragments are appended in the order bookmarks, content, paragraphs, all inside the
            // open if(isEnd) block. Their top-level names differ from each other and from the
            // enclosing script's, so they can share one scope.
            if (infoParams.isBookmarks()) {
                isGetSomething = true;
                js = js + getBookMarkJs() + "document.setBookmarks(bookmarks);";
            }
            if (infoParams.isContent()) {
                isGetSomething = true;
                js = js + getContentJs() + "document.setContent(content);";
            }
            if (infoParams.isRange()) {
                isGetSomething = true;
                js = js + getRangesJs() + "document.setParagraphs(paragraphs);";
            }
            if (isGetSomething) {
                js = js + "response.setStatus('success');" + "response.setData(document);";
                js = js
                        + "const returnJson = JSON.stringify(response);"
                        + "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);";
            }
            // This suffix closes the if(isEnd) block, so it must come after every fragment. The
            // format call fills the first %s with callBackId and the last with the message, which
            // works because the fragments contain no % specifiers.
            js = js
                    + "}else{"
                    + "response.setStatus('error');"
                    + "response.setMsg(%s);"
                    + "const returnJson = JSON.stringify(response);"
                    + "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);"
                    + "}";
            invokeJs(
                    control,
                    String.format(
                            js,
                            toJsString(callBackId),
                            toJsString(ResManager.loadKDString("文档未加载完成，请稍后再试。", "WpsJsApiHelper_0",
                                    "conc-conbs", new Object[] {}))));
        }
    }

    /**
     * Reads the whole document content as HTML text into content, the name the caller then passes
     * to setContent.
     */
    private static String getContentJs() {
        String js =
                "const documentRange = await app.ActiveDocument.Content;"
                        + "const htmlData = await documentRange.GetHtmlData();"
                        + "const content = await htmlData.Text;";
        return js;
    }

    /**
     * Builds bookmarks as key/value pairs. Names come from Bookmarks.Json(), and each value is the
     * HTML text of that bookmark's range, looked up by name through the Bookmarks collection.
     */
    private static String getBookMarkJs() {
        String js =
                "var bookmarks = [];"
                        + "const marks = await app.ActiveDocument.Bookmarks.Json();"
                        + "const marksObj = await app.ActiveDocument.Bookmarks;"
                        + "for (let i = 0; i < marks.length; i++) {"
                        + "const bm = await marks[i];"
                        + "const bmObj = await marksObj.Item(bm.name);"
                        + "const bkRange = await bmObj.Range;"
                        + "const bkHtmlData = await bkRange.GetHtmlData();"
                        + "const text = await bkHtmlData.Text;"
                        + "bookmarks[i] = new BookMark(bm.name, text);" + "};"
                        + "function BookMark(key, value) {" + "this.key = key;"
                        + "this.value = value;" + "};";
        return js;
    }

    /**
     * Records start, end and text for every paragraph. The editor collection is read from item 1,
     * so item i is stored at array index i-1.
     */
    private static String getRangesJs() {
        String js =
                "var paragraphs = [];"
                        + "const range = await app.ActiveDocument.GetDocumentRange();"
                        + "const paragraphObjs = await range.Paragraphs;"
                        + "const paragraphsLength = await paragraphObjs.Count;"
                        + "for (let i = 1; i <= paragraphsLength; i++) {"
                        + "const paragraph = paragraphObjs.Item(i);"
                        + "const paragraphRange = await paragraph.Range;"
                        + "const text = await paragraphRange.Text;"
                        + "const paragraphStart = await paragraphRange.Start;"
                        + "const paragraphEnd = await paragraphRange.End;"
                        + "paragraphs[i - 1] = new Paragraph(paragraphStart, paragraphEnd, text);"
                        + "}" + "function Paragraph(start, end, text) {"
                        + "this.start = start;" + "this.end = end;"
                        + "this.text = text;" + "};";
        return js;
    }

    /**
     * Protects the document with the given restriction mode. If the current mode is not 0, it
     * first calls Unprotect with the same password before calling Protect. An empty password uses
     * Unprotect() and Protect(undefined, mode) instead.
     */
    public static void protect(WebOffice control, String password, int WdRestrictEditMode) {
        if (StringUtils.isNotEmpty(password)) {
            String js =
                    "const pwd = %s;"
                            + "const mode = await app.ActiveDocument.RestrictEditMode;"
                            + "if(mode!=0){"
                            + "await app.ActiveDocument.Unprotect(pwd);}"
                            + "await app.ActiveDocument.Protect(pwd,%d);";
            // %d takes the int mode directly. The password is quoted by toJsString, so quotes
            // inside it stay part of the literal.
            invokeJs(control, String.format(js, toJsString(password), WdRestrictEditMode));
        } else {
            String js =
                    "const mode = await app.ActiveDocument.RestrictEditMode;"
                            + "if(mode!=0){"
                            + "await app.ActiveDocument.Unprotect();}"
                            + "await app.ActiveDocument.Protect(undefined,%d);";
            invokeJs(control, String.format(js, WdRestrictEditMode));
        }
    }

    /**
     * Removes protection, passing the password as a quoted literal when one is given and calling
     * Unprotect() with no argument otherwise.
     */
    public static void unProtect(WebOffice control, String password) {
        if (StringUtils.isNotEmpty(password)) {
            invokeJs(control, String.format("await app.ActiveDocument.Unprotect(%s);", toJsString(password)));
        } else {
            invokeJs(control, "await app.ActiveDocument.Unprotect();");
        }
    }

    /**
     * Calls Protect() with no arguments only when the current RestrictEditMode is not 4, so a
     * document already in mode 4 is left as is.
     */
    public static void enableProtect(WebOffice control) {
        String js =
                "const mode = await app.ActiveDocument.RestrictEditMode;"
                        + "console.log('RestrictEditMode:'+mode);"
                        + "if (mode != 4) {"
                        + "console.log('enable protect...');"
                        + "await app.ActiveDocument.Protect();"
                        + "}";
        invokeJs(control, js);
    }

    /**
     * Mirror of enableProtect: it unprotects without a password only when the mode is 4, and any
     * other mode, such as one set by protect, is untouched.
     */
    public static void disableProtect(WebOffice control) {
        String js =
                "const mode = await app.ActiveDocument.RestrictEditMode;"
                        + "console.log('RestrictEditMode:'+mode);"
                        + "if (mode == 4) {"
                        + "console.log('disable protect...');"
                        + "await app.ActiveDocument.Unprotect();"
                        + "}";
        invokeJs(control, js);
    }

    /**
     * Only logs the current mode to the browser console; no value reaches the server.
     */
    public static void queryRestrictEditMode(WebOffice control) {
        String js =
                "const mode = await app.ActiveDocument.RestrictEditMode;"
                        + "console.log('Query RestrictEditMode: '+mode);";
        invokeJs(control, js);
    }

    /**
     * Encodes a Java string as a quoted, escaped JSON string literal. Every text value is embedded
     * in the scripts this way, so quotes or backslashes inside it remain part of the value.
     */
    private static String toJsString(String value) {
        return JSON.toJSONString(value);
    }

    /**
     * Wraps one script text as the single function of a WPSDOCPLAT Data payload. Because each call
     * carries exactly one script, a multi-step operation has to be written as one script.
     */
    private static void invokeJs(WebOffice view, String js) {
        Data data = new Data();
        data.setEditorType(EditorType.WPSDOCPLAT);
        data.setFunctions(Collections.singletonList(js));
        sendAction(view.getView(), view.getKey(), "callEditorFunction", data);
    }

    /**
     * Uses the same envelope as invokeJs but carries a structured Method in the methods list
     * instead of script text.
     */
    private static void invoke(WebOffice view, Method method) {
        Data data = new Data();
        data.setEditorType(EditorType.WPSDOCPLAT);
        data.setMethods(Collections.singletonList(method));
        sendAction(view.getView(), view.getKey(), "callEditorFunction", data);
    }

    /**
     * Gets the client view proxy from the form view and invokes a web office action with the given
     * event and payload on the control identified by key.
     */
    private static void sendAction(IFormView view, String key, String event, Object data) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        ClientActions.createWebOfficeActionBuilder()
                .setEvent(event)
                .setData(data)
                .invokeControlMethod(proxy, key);
    }
}
