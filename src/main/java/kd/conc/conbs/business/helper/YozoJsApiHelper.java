/*
 * Drives a browser-side document editor embedded in a form by building JavaScript snippets or
 * method descriptors and sending them to the WebOffice control as a callEditorFunction action.
 * invokeJs carries raw script text and invoke carries a Method whose $0 parameter holds the
 * argument list; both pass through sendAction to the view's client proxy. Server-side strings are
 * embedded as JSON-quoted literals via toJsString, while numbers and flags are formatted in
 * directly. Scripts that report back call sendResult with the caller's callBackId, type
 * getCustomParam and a JSON status/msg/data envelope, so results arrive asynchronously instead of
 * as return values.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.WebOffice;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.weboffice.Data;
import kd.conc.conbs.common.pojo.weboffice.EditorType;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;
import kd.conc.conbs.common.pojo.weboffice.Method;

public class YozoJsApiHelper {

	// 标记范围内容
	public static void addMarkInRange(WebOffice office, MarkBook mark) {
		// The range is selected first because the bookmark is added at the current selection;
		// start and end are formatted in as raw numbers, the name as a quoted literal.
		String js = "yozoOffice.Application.ActiveDocument.Range(%s,%s).Select();yozoOffice.Application.ActiveDocument.Bookmarks.Add(%s);";
		invokeJs(office, String.format(js, mark.getStart(), mark.getEnd(), toJsString(mark.getName())));
	}

	// 批量修改标签的序号
	public static void modifyBookMarkNumber(WebOffice office, List<Map<String, Object>> bookMarks) {
		// bookMarkInfo.bookmark：原标签名
		// bookMarkInfo.newbookmark：新标签名
		if (bookMarks != null && bookMarks.size() > 0) {
			// For each entry, the script re-reads all bookmarks and renames only the first one
			// whose name equals the old name, keeping its text. The script uses
			// top-level await.
			String js = "const bookMarks = JSON.parse(%s);"
					+ "const markSize = await bookMarks.length;"
						
					+ "for (let i = 0; i < markSize; i++) {"
						+ "const bookMarkInfo = bookMarks[i];"
						+ "const marks = await yozoOffice.Application.ActiveDocument.Bookmarks.All();"
						+ "for (let i = 0; i < marks.length; i++) {"
							+ "const bm = marks[i];"
							+ "if(bm.Name === bookMarkInfo.bookmark){"
								+ "const content = yozoOffice.Application.ActiveDocument.Bookmarks.Item(bm.Name).Range.Text;"
								+ "yozoOffice.Application.ActiveDocument.Bookmarks.Item(bm.Name).Range.setBookmarkText(content,bookMarkInfo.newbookmark);"
								+ "break;"
							+ "}"
						+ "};"
					+ "}";
			// The list is serialized to JSON and then quoted again as a JavaScript string, which
			// the script turns back into objects with JSON.parse; e.g. a rename of a to b arrives
			// as the literal holding [{"bookmark":"a","newbookmark":"b"}].
			invokeJs(office, String.format(js, toJsString(JSON.toJSONString(bookMarks))));
		}

	}

	// 修改书签参数-增量修改书签
	public static void modifyMark(WebOffice office, MarkBook mark) {
		// Argument $0 is a list holding one array of mark entries, each shaped as name plus value
		// with type and text; only the single given mark is sent, so other bookmarks stay
		// untouched.
		Method method = new Method("ActiveDocument.Bookmarks.replaceByBookMarks($0)");
		Map<String, Object> map = new HashMap<>();
		List<Object> list = new ArrayList<>();
		List<Map<String, Object>> markInfoList = new ArrayList<>();

		Map<String, Object> markInfo = new HashMap<>();
		markInfo.put("name", mark.getName());
		Map<String, Object> valueMap = new HashMap<>();
		valueMap.put("type", mark.getType());
		valueMap.put("text", mark.getValue());
		markInfo.put("value", valueMap);
		markInfoList.add(markInfo);
		list.add(markInfoList);

		map.put("$0", list);
		method.setParams(map);
		invoke(office, method);
	}
	// 空实现，不做处理
	public static void setShowNoChangeTip(WebOffice webOffice, Boolean isShowTip) {
	}
	//是否设为只读（打印）
	public static void setReadOnly(WebOffice office, int type) {
		// The argument list is [type, the string undefined, empty string]; protect and unProtect
		// both route through this call, unProtect with type -1.
		Method method = new Method("ActiveDocument.Protect($0)");
		Map<String, Object> map = new HashMap<>();
		List<Object> list = new ArrayList<>();

		list.add(type);
		list.add("undefined");
		list.add("");
		map.put("$0", list);
		method.setParams(map);

		invoke(office, method);
	}



	// 设置是否显示悬浮图标
	public static void setVisible(WebOffice office, String key, boolean visible) {
		// 取id
		if ("SwitchRevisionBtn".equals(key)) {
			// Both hide flags get the negation of visible, so visible true shows the accept and
			// reject buttons and false hides them.
			String js = "yozoOffice.Application.ActiveWindow.View.hideRevAccept = %s;" +
						"yozoOffice.Application.ActiveWindow.View.hideRevReject = %s;";
			// Both hide flags receive the negated value of visible.
			invokeJs(office, String.format(js, visible ? "false" : "true", visible ? "false" : "true"));
		} else {
			// 悬浮图标需要第三方监听后取反，相反显示内容
			String webOfficeApNodeId = office.getView().getPageId() + '_' + office.getKey() + '_' + "yozo";
			String js = "function hideButton () {" +
					"    var dom = document.getElementById(%s);" +
					"    var btn = dom.contentWindow.document.getElementById(%s);" +
					"    if (btn) {" +
					"        btn.style.display = '%s';" +
					"    }" +
					"}" +
					"hideButton();";
			// An empty display value restores the button's default style; a missing button is left
			// alone.
			invokeJs(office, String.format(js, toJsString(webOfficeApNodeId), toJsString(key), visible ? "" : "none"));
		}
	}

	// 清理书签
	public static void clearBookMark(WebOffice office, List<String> bookMarks) {
		if (bookMarks != null && bookMarks.size() > 0) {
			// Bookmarks are deleted one by one by name in list order; a null or empty list sends
			// no script at all.
			String js = "const bookMarks = JSON.parse(%s);"
					+ "const markSize = await bookMarks.length;"
						+ "for (let i = 0; i < markSize; i++) {"
							+ "const value = bookMarks[i];"
							+ "yozoOffice.Application.ActiveDocument.Bookmarks.Item(value).Delete();"
						+ "}";
			invokeJs(office, String.format(js, toJsString(JSON.toJSONString(bookMarks))));
		}
	}

	// 触发保存后的处理事件
	public static void triggerAfterSaveEvent(WebOffice office, String callBackId) {
		// Reports success immediately without saving anything; JSON.stringify drops the setter
		// functions, so only status, msg and data reach the callback.
		String js = "const callBackId = %s;"
					+ "const response = {status:'',msg:'',data:null,"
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
		invokeJs(office, String.format(js, toJsString(callBackId)));
	}

	// 保存
	public static void save(WebOffice office, String callBackId) {
		//yozoOffice.hideSaveTips 不开启保存提示：开启后，使用Save方法时，不提示成功与失败，直接执行
		String js = "const callBackId = %s;"
				+ "yozoOffice.hideSaveTips = %s;"
				+ "const saveResult = await yozoOffice.Application.ActiveDocument.Save();"
				+ "console.log('saveResult',saveResult);"
				+ "const response = {status:'',msg:'',data:null,"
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
				+ "if(saveResult== -1 || saveResult== 1){"
					+ "response.setStatus('success');"
				+ "}else{"
					+ "response.setStatus('error');"
				+ "}"
				+ "response.setData(saveResult);"
				+ "const returnJson = JSON.stringify(response);"
				+ "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);";
		// hideSaveTips is set to true so Save runs without its own prompt; a result of -1 or 1 is
		// reported as success, any other as error, and the raw result is always returned in data.
		invokeJs(office, String.format(js, toJsString(callBackId),"true"));
	}

	// 定位标记
	public static void locate(WebOffice office, String bookMark) {
		// 先判断是否存在
		String js = "const bookmark = %s;"
				+ "const isExist = await yozoOffice.Application.ActiveDocument.Bookmarks.Exists(bookmark);"
				+ "console.log('isExist',isExist);"
				+ "if (isExist) {"
					+ "const type = await yozoOffice.Application.ActiveDocument.ProtectionType;"
					+ "console.log('type',type);"
					+ "if(type == 3){"
					+ "yozoOffice.Application.Selection.GoTo(-1,null,null,bookmark);"
				+ "}else{"
					+"if(yozoOffice.Application.ActiveDocument.Bookmarks.Item(bookmark)){"
					+ "await yozoOffice.Application.ActiveDocument.Bookmarks.Item(bookmark).Select();"
					+ "}"
				+ "}"
				+ "}";
		invokeJs(office, String.format(js, toJsString(bookMark)));
	}

	//添加初始化事件监听
	public static void addInitEventListener(WebOffice office, int time, String callBackId) {
		String webOfficeApNodeId = office.getView().getPageId() + '_' + office.getKey() + '_' + "yozo";
		// Polls every time milliseconds, e.g. 500 gives setInterval(poll, 500); polling stops
		// after the first success callback, when the container element is gone, or on any error,
		// and only the success case calls sendResult.
		String js = "const callBackId = %s;"
				+ "let intervalId = null;"
				+ "const response = {"
					+ "  status: '',"
					+ "  msg: '',"
					+ "  data: null,"
					+ "  setStatus: function(status) {"
					+ "    this.status = status;"
					+ "  },"
					+ "  setMsg: function(msg) {"
					+ "    this.msg = msg;"
					+ "  },"
					+ "  setData: function(data) {"
					+ "    this.data = data;"
					+ "  }"
					+ "};"
				+ "async function poll() {"
					+ "  try {"
					+ "    if (document.getElementById(%s)) {"
					+ "      console.log('listening...');"
					+ "      const isEnd = yozoOffice && yozoOffice.Application && yozoOffice.Application.ActiveDocument;"
					+ "      if (isEnd) {"
					+ "        console.log('finish...');"
					+ "        "
					+ "        response.setStatus('success');"
					+ "        const returnJson = JSON.stringify(response);"
					+ "        sendResult([{ data: returnJson, id: callBackId, type: 'getCustomParam' }]);"
					+ "        "
					+ "        clearInterval(intervalId);"
					+ "      }"
					+ "    } else {"
					+ "      console.info('yozooffice instance closed');"
					+ "      clearInterval(intervalId);"
					+ "    }"
					+ "  } catch (error) {"
					+ "    console.error('listening error:', error);"
					+ "    clearInterval(intervalId);"
					+ "  }"
					+ "}"
				+ "intervalId = setInterval(poll, %s);";
		invokeJs(office, String.format(js, toJsString(callBackId), toJsString(webOfficeApNodeId), time));
	}

	// 获取文档信息
	public static void getDocumentInfo(WebOffice office, WpsInfoParams infoParams, String callBackId) {
		if (infoParams != null) {
			boolean isGetSomething = false;
			// The template holds two %s slots, the callBackId here and the error message appended
			// at the end, so formatting happens only after all pieces are joined; any snippet
			// added in between must contain no percent sign.
			String js = "const callBackId = %s;"
					+ "const response = {status:'',msg:'',data:null,"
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
				+ "const isEnd = yozoOffice && yozoOffice.Application && yozoOffice.Application.ActiveDocument;"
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
			// Pieces are appended in a fixed order, bookmarks, content, then paragraphs, each at
			// most once, so their const and var names never clash.
			if (infoParams.isBookmarks()) {
				isGetSomething = true;
				js += getBookMarkJs() + "document.setBookmarks(bookmarks);";
			}

			if (infoParams.isContent()) {
				isGetSomething = true;
				js += getContentJs() + "document.setContent(content);";
			}

			if (infoParams.isRange()) {
				isGetSomething = true;
				js += getRangesJs() + "document.setParagraphs(paragraphs);";
			}
			// With no flag set the loaded-document branch sends nothing, so the caller gets a
			// callback only from the error branch when the document is not ready.
			if (isGetSomething) {
				js += "response.setStatus('success');"
					+ "response.setData(document);";

				js += "const returnJson = JSON.stringify(response);"
					+ "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);";
			}

			js += "}else{"
					+ "response.setStatus('error');"
					+ "response.setMsg(%s);"
					+ "const returnJson = JSON.stringify(response);"
					+ "sendResult([{ data: returnJson, id: callBackId , type: 'getCustomParam'}]);"
				+ "}";

			invokeJs(office, String.format(js, toJsString(callBackId),
					toJsString(ResManager.loadKDString("文档未加载完成，请稍后再试。", "YozoJsApiHelper_0", "conc-conbs"))));
		}
	}

	//接受所有修订
	public static void acceptAllRevisions(WebOffice office) {
		String js = "yozoOffice.Application.ActiveDocument.AcceptAllRevisions();";
		invokeJs(office, js);
	}

	private static String getContentJs() {
		return "const range = yozoOffice.Application.ActiveDocument.Content;"
				+ "const content = range.Text;";
	}

	private static String getBookMarkJs() {
		// Bookmark names and texts become key/value pairs; the loop can call BookMark before its
		// declaration because the function declaration is hoisted.
		return "var bookmarks = [];const marks = await yozoOffice.Application.ActiveDocument.Bookmarks.All();"
					+ "for (let i = 0; i < marks.length; i++) {"
					+ "const bm = marks[i];"
					+ "bookmarks[i] = new BookMark(bm.Name, bm.Text);"
				+ "};"
				+ "function BookMark(key, value) {"
				+ "this.key = key;"
				+ "this.value = value;"
				+ "};";
	}

	private static String getRangesJs() {
		// Paragraph items are 1-based while the array is 0-based, e.g. Count 3 reads items 1 to 3
		// into indexes 0 to 2, each with its start, end and text.
		return "var paragraphs = [];"
				+ "const paragraphObjs = yozoOffice.Application.ActiveDocument.Paragraphs;"
				+ "console.log('paragraphObjs',paragraphObjs);"
				+ "const paragraphsLength = paragraphObjs.Count;"

				+ "for (let i = 1; i <= paragraphsLength; i++) {"
					+ "const paragraph = paragraphObjs.Item(i);"
					+ "console.log('paragraph',paragraph);"
					+ "const paragraphRange = paragraph.Range;"
					+ "console.log('paragraphRange',paragraphRange);"
					+ "const text = paragraphRange.Text;"
					+ "const paragraphStart = paragraphRange.Start;"
					+ "const paragraphEnd = paragraphRange.End;"
					+ "paragraphs[i-1] = new Paragraph(paragraphStart, paragraphEnd, text);"
				+ "}"

				+ "function Paragraph(start, end, text) {"
				+ "this.start = start;"
				+ "this.end = end;"
				+ "this.text = text;"
				+ "};";
	}


	/**
	 * The password is not used; protection goes through setReadOnly with the given mode.
	 */
	public static void protect(WebOffice office,String password,int WdRestrictEditMode) {
		setReadOnly(office, WdRestrictEditMode);
	}

	public static void unProtect(WebOffice office,String password) {
		setReadOnly(office, -1);
	}

	public static void queryRestrictEditMode(WebOffice office) {
	}



	/**
	 * String.valueOf turns null into the text null, and JSON encoding then adds the quotes and
	 * escapes, e.g. a"b becomes "a\"b", so values cannot break out of the script.
	 */
	private static String toJsString(String value) {
		return JSON.toJSONString(String.valueOf(value));
	}

	/**
	 * Script text travels in the functions list as a single entry, tagged with the editor type.
	 */
	private static void invokeJs(WebOffice office, String js) {
		Data data = new Data();
		data.setEditorType(EditorType.YONGZHONG_OFFICE);
		data.setFunctions(Collections.singletonList(js));
		sendAction(office.getView(), office.getKey(), "callEditorFunction", data);
	}

	/**
	 * Differs from invokeJs only in sending the Method in the methods list rather than script
	 * text.
	 */
	private static void invoke(WebOffice office, Method method) {
		Data data = new Data();
		data.setEditorType(EditorType.YONGZHONG_OFFICE);
		data.setMethods(Collections.singletonList(method));
		sendAction(office.getView(), office.getKey(), "callEditorFunction", data);
	}

	/**
	 * The proxy service comes from the form view, and the action is addressed to the control whose
	 * key is given, so the WebOffice control's own key must be passed.
	 */
	private static void sendAction(IFormView view, String key, String event, Object data) {
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		ClientActions.createWebOfficeActionBuilder()
				.setEvent(event)
				.setData(data)
				.invokeControlMethod(proxy, key);
	}

}
