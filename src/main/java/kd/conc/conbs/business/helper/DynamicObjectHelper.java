/*
 * Reads values from bill objects by dotted field paths, either raw or as display strings, and sets
 * property values after a type check. Head reads split the path and walk it one segment per level
 * through the private getValue4Head, stepping into referenced objects and collections. Entry reads
 * gather the rows of an entry, or of a subentry across every parent entry row, and fill a
 * row-by-field table through getValue4EntryRow. At the last segment, formatting goes to valueFmt,
 * which picks a rule by property type. Decimals pass on to bigDecimalFmt, which reads precision
 * from a control object such as a currency or unit.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.DateFormat;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.i18n.mservice.utils.AmountConvertResult;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class DynamicObjectHelper {

    /**
     * 获取动态对象中单据头中指定的值
     *
     * @param bill       动态对象
     * @param fieldInfo  单据头字段信息
     * @return  属性值
     */
    public static Object getValue4Head(DynamicObject bill, Map<String, String> fieldInfo) {
        // Raw read: with formatting off, the result is the property value itself, or a List when
        // the path crosses a collection, and null when a segment cannot be resolved.
        return getValue4Head(bill, fieldInfo, Boolean.FALSE);
    }

    /**
     * 获取动态对象中单据明细指定行数据
     *
     * @param bill        动态对象
     * @param entryKey    分录标识
     * @param entryFields 分录指定字段信息
     * @return 返回指定字段内容数组，按指定的字段和行次返回数组
     */
    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey,
                                                List<Map<String, String>> entryFields) {
        // Raw read of an entry: each Object[] holds one row's values in the order of entryFields.
        return getValue4Entry(bill, entryKey, entryFields, Boolean.FALSE);
    }

    /**
     * 获取动态对象中单据头中指定的值
     *
     * @param bill       动态对象
     * @param fieldInfo  单据头字段信息
     * @param isFormat   是否需要格式化数据
     * @return  属性值
     */
    public static Object getValue4Head(DynamicObject bill, Map<String, String> fieldInfo, Boolean isFormat) {
        // Guards run before the path is read. A null map, an empty "field" entry, a null bill or a
        // null isFormat flag each give null, rather than failing later when isFormat is unboxed.
        if (fieldInfo == null) {
            return null;
        }
        String field = fieldInfo.get("field");
        if (StringUtils.isEmpty(field) || (bill == null) || (isFormat == null)) {
            return null;
        }
        // A dotted path is split so that each level reads one segment. For example,
        // "customer.name" becomes ["customer", "name"], and the walk starts at index 0 on the bill
        // itself.
        return getValue4Head(bill, field.contains(".") ? field.split("\\.") : new String[]{field},
                0, isFormat, fieldInfo);
    }

    /**
     * Invalid input gives null, while an entryKey that the bill's type does not know gives an
     * empty list, so callers must tell the two apart. The bill's type is cast to BillEntityType,
     * so the bill must be of that type.
     */
    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey,
                                                List<Map<String, String>> entryFields, Boolean isFormat) {
        if ((entryFields == null) || (entryFields.size() == 0) || (bill == null) || (isFormat == null)) {
            return null;
        }
        List<Object[]> tableData = new ArrayList<>(16);
        BillEntityType entityType = (BillEntityType) bill.getDataEntityType();
        IDataEntityProperty entityTypeProperty = entityType.findProperty(entryKey);
        if (entityTypeProperty == null) {
            return tableData;
        }
        // A subentry has no collection on the bill: its rows live under each row of the parent
        // entry. The parent entry is therefore read by the parent's name, and subentry rows are
        // gathered from every parent row in turn, giving one flat list ordered parent by parent.
        if (entityTypeProperty instanceof SubEntryProp) {
            DynamicObjectCollection entryRowList =
                bill.getDynamicObjectCollection(entityTypeProperty.getParent().getName());
            for (DynamicObject entryRow : entryRowList) {
                DynamicObjectCollection subEntryRowList = entryRow.getDynamicObjectCollection(entryKey);
                // Parent rows without subentry rows are skipped and add nothing to the result.
                if (subEntryRowList.size() > 0) {
                    Object[][] value4Entry = getValue4Entry(bill, subEntryRowList, entryFields, isFormat);
                    if (value4Entry != null) {
                        for (int i = 0; i < value4Entry.length; i++) {
                            tableData.add(value4Entry[i]);
                        }
                    }
                }
            }
        } else {
            // A plain entry's rows are read straight from the bill under entryKey.
            DynamicObjectCollection entryRowList = bill.getDynamicObjectCollection(entryKey);
            if (entryRowList.size() > 0) {
                Object[][] value4Entry = getValue4Entry(bill, entryRowList, entryFields, isFormat);
                if (value4Entry != null) {
                    for (int i = 0; i < value4Entry.length; i++) {
                        tableData.add(value4Entry[i]);
                    }
                }
            }
        }

        return tableData;

    }

    /**
     * Builds a rows-by-fields table. When formatting, the array is a String[][], so every cell
     * stored must be a String or Java rejects the store; this is why the format mode of
     * getValue4EntryRow yields text.
     */
    private static Object[][] getValue4Entry(DynamicObject bill, DynamicObjectCollection rows,
                                             List<Map<String, String>> entryFields, Boolean isFormat) {
        Object[][] data = null;
        if (isFormat) {
            data = new String[rows.size()][entryFields.size()];
        } else {
            data = new Object[rows.size()][entryFields.size()];
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (int j = 0; j < entryFields.size(); j++) {
                Map<String, String> fieldInfo = entryFields.get(j);
                // A null field map yields a single space, so the column still lines up with its
                // position in entryFields.
                if (fieldInfo != null) {
                    String field = fieldInfo.get("field");
                    // Both the bill and the row are passed, so formatting can read control fields
                    // from either the head or the row.
                    data[i][j] = getValue4EntryRow(bill, row, field.contains(".") ?
                            field.split("\\.") : new String[]{field}, 0, isFormat, fieldInfo);
                } else {
                    data[i][j] = " ";
                }
            }
        }
        return data;
    }

    /**
     * 从分录行中获取数据
     *
     * @param entity        单据体
     * @param curEntryRow   分录行Dy
     * @param field         字段编号列表
     * @param index         字段编号截止下标
     * @param isFormat      是否需要格式化
     * @param fieldInfo     字段信息列表
     * @return              当前指定行的指定字段的数据
     */
    @SuppressWarnings("unchecked")
    private static Object getValue4EntryRow(DynamicObject entity, DynamicObject curEntryRow,
                                             String[] field, int index, Boolean isFormat, Map<String, String> fieldInfo) {
        Object value = null;
        // The segment is looked up on the row's own type. An unknown name leaves value null, which
        // in format mode ends as the blank fallback at the return.
        IDataEntityProperty property = curEntryRow.getDynamicObjectType().getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(curEntryRow);
            if (value != null) {
                // At the last segment, formatting uses the bill as head and the row as the holder
                // of the property. A null format result becomes an empty string.
                if (field.length == index + 1) {
                    if (isFormat) {
                        Object fmtValue = valueFmt(entity, curEntryRow, property, value, fieldInfo);
                        value = fmtValue != null ? fmtValue.toString() : "";
                    }
                } else {
                    // Deeper segments are resolved by the head walker, because a referenced object
                    // is read on its own, with no row context.
                    if (value instanceof DynamicObject) {
                        value = getValue4Head((DynamicObject) value, field, index + 1, isFormat, fieldInfo);
                    }
                    if (value instanceof DynamicObjectCollection) {
                        // Each element of a collection is walked with the remaining path.
                        // Formatted results drop nulls and are joined with ";", so two rows named
                        // A and B give "A;B". Raw results stay a List, with nulls kept.
                        List<Object> cvs = new ArrayList<>();
                        ((DynamicObjectCollection) value).forEach(v ->
                                cvs.add(getValue4Head(v, field, index + 1, isFormat, fieldInfo)));
                        if (isFormat) {
                            StringJoiner sj = new StringJoiner(";");
                            for (Object cv : cvs) {
                                if (cv != null) {
                                    sj.add(cv.toString());
                                }
                            }
                            value = sj.toString();
                        } else {
                            value = cvs;
                        }
                    }
                }
            }
        }
        // In format mode, a null or empty result becomes a run of spaces, so the cell is never
        // empty. Raw mode returns the value unchanged.
        return isFormat ? StringUtils.isNotEmpty(((String) value)) ? value : "        " : value;
    }

    /**
     * 获取动态对象中单据头中指定的值
     *
     * @param entity     动态对象
     * @param field      字段编号列表
     * @param index      字段编号截止下标
     * @param isFormat   是否需要格式化
     * @param fieldInfo  字段信息列表
     * @return  当前指定行的指定字段的数据
     */
    @SuppressWarnings("unchecked")
    private static Object getValue4Head(DynamicObject entity, String[] field,
                                        int index, Boolean isFormat, Map<String, String> fieldInfo) {
        Object value = null;
        // This is the same walk as getValue4EntryRow, but the object being read is also the one
        // passed to formatting as head, since there is no separate row.
        IDataEntityProperty property = entity.getDynamicObjectType().getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(entity);
            if (value != null) {
                if (field.length == index + 1) {
                    if (isFormat) {
                        // The leaf is formatted through the wrapper, which passes this object as
                        // both head and holder and turns a null result into an empty string.
                        value = valueFmt(entity, property, value, fieldInfo);
                    }
                } else {
                    if (value instanceof DynamicObject) {
                        value = getValue4Head((DynamicObject) value, field, index + 1, isFormat, fieldInfo);
                    }
                    if (value instanceof DynamicObjectCollection) {
                        List<Object> cvs = new ArrayList<>();
                        ((DynamicObjectCollection) value).forEach(v ->
                                cvs.add(getValue4Head(v, field, index + 1, isFormat, fieldInfo)));
                        if (isFormat) {
                            StringJoiner sj = new StringJoiner(";");
                            for (Object cv : cvs) {
                                if (cv != null) {
                                    sj.add(cv.toString());
                                }
                            }
                            value = sj.toString();
                        } else {
                            value = cvs;
                        }
                    }
                }
            }
        }
        // Formatted blanks become a single space here, shorter than the run of spaces used for
        // entry cells.
        return isFormat ? StringUtils.isNotEmpty(((String) value)) ? value : " " : value;
    }

    /**
     * Used for head values: the same object serves as head and as holder, and a null result
     * becomes an empty string.
     */
    private static String valueFmt(DynamicObject curEntityValue, IDataEntityProperty curProp,
                                   Object curPropValue, Map<String, String> fieldInfo) {
        Object valueFmt = valueFmt(curEntityValue, curEntityValue, curProp, curPropValue, fieldInfo);
        return valueFmt != null ? valueFmt.toString() : "";
    }

    /**
     * Turns one value into display form according to its property type. curEntityValue is the head
     * object, used to find control fields. parentPropValue is the object that owns curProp, such
     * as an entry row, and it supplies sibling fields. A null value or property gives the empty
     * string.
     */
    private static Object valueFmt(DynamicObject curEntityValue, DynamicObject parentPropValue,
                                   IDataEntityProperty curProp, Object curValue, Map<String, String> fieldInfo) {
        if ((curValue == null) || (curProp == null)) {
            return StringUtils.getEmpty();
        }
        // Optional per-field settings arrive as a JSON object under "settings". Only the
        // "dateformat" and "amountformat" keys are read further on; without settings, the map
        // stays null.
        String settings = fieldInfo.get("settings");
        Map<String, String> settingInfo = null;
        if (StringUtils.isNotEmpty(settings)) {
            settingInfo =(Map<String, String>) SerializationUtils.fromJsonString(settings, Map.class);
        }
        if (curProp instanceof BigIntProp) {
            return curValue.toString();
        } else if (curProp instanceof IntegerProp) {
            return curValue.toString();
        } else if (curProp instanceof LargeTextProp) {
            // Large text is shown as the value, then a CRLF line break, then the string in the
            // holder's companion field whose name carries the "_tag" suffix.
            return curValue + "\r\n" + parentPropValue.getString(curProp.getName() + "_tag");
        } else if (curProp instanceof MuliLangTextProp) {
            // Multilingual text shows its value for the current locale.
            return ((OrmLocaleValue) curValue).getLocaleValue();
        } else if (curProp instanceof DecimalProp) {
            // Decimals need both the head and the holder, because the control field that sets
            // precision may sit on either of them.
            return decimalFmt(curEntityValue, parentPropValue, (DecimalProp) curProp, curValue, settingInfo);
        } else if (curProp instanceof TimeProp) {
            return curValue.toString();
        } else if (curProp instanceof DateProp) {
            // A non-empty "dateformat" setting takes precedence over the user's and the property's
            // formats.
            if (settingInfo != null) {
                String format = settingInfo.get("dateformat");
                if (StringUtils.isNotEmpty(format)) {
                    DateFormat df = new DateFormat();
                    return df.getDateTimeFormat(format).format(curValue);
                }
            }
            // 未配置格式时 日期按当前用户设置的日期格式进行展示
            String fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
            // If the current user has no date format, the property's own format is used.
            if (StringUtils.isEmpty(fmt)) {
                return ((DateProp) curProp).getDateFormat().format(curValue);
            } else {
                DateFormat df = new DateFormat();
                return df.getDateTimeFormat(fmt).format(curValue);
            }
        } else if (curProp instanceof DateTimeProp) {
            if (settingInfo != null) {
                String format = settingInfo.get("dateformat");
                if (StringUtils.isNotEmpty(format)) {
                    DateFormat df = new DateFormat();
                    return df.getDateTimeFormat(format).format(curValue);
                }
            }
            // 未配置格式时 日期时间按当前用户设置的日期格式和时间格式进行展示
            String dateFormat = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
            Map<String, String> timeFormat = InteServiceHelper.getTimeFormat(UserServiceHelper.getCurrentUserId());
            // The time part is appended after a space only when the user's time settings hold a
            // non-empty "timeFormat" entry, so the date and time formats form one pattern.
            if (timeFormat != null) {
                String format = timeFormat.get("timeFormat");
                if (StringUtils.isNotEmpty(format)) {
                    dateFormat = dateFormat + " " + format;
                }
            }
            // Without a user pattern, the property's own format applies, just as for plain dates.
            if (StringUtils.isEmpty(dateFormat)) {
                return ((DateTimeProp) curProp).getDateFormat().format(curValue);
            } else {
                DateFormat df = new DateFormat();
                return df.getDateTimeFormat(dateFormat).format(curValue);
            }
        } else if (curProp instanceof FlexProp) {
            // Flex fields are rendered from the holder object, not from the value.
            return FlexValueFormatUtils.getReportDisplayValue(parentPropValue, (FlexProp) curProp);
        } else if (curProp instanceof BasedataProp) {
            // Basedata shows the property's configured display field, or "name" when that field
            // name is empty.
            String displayProp = ((BasedataProp) curProp).getDispProp().getName();
            return StringUtils.isEmpty(displayProp) ? ((DynamicObject) curValue).getString("name")
                   : ((DynamicObject) curValue).getString(displayProp);
        } else if (curProp instanceof MulBasedataProp) {
            // Each element of a multi-basedata collection holds the referenced object at property
            // index 1. The display field is read from that object, and the texts are joined with
            // ";".
            String displayProp = ((MulBasedataProp) curProp).getDispProp().getName();
            List<String> names = new ArrayList<>(((DynamicObjectCollection) curValue).size());
            ((DynamicObjectCollection) curValue).forEach(d -> names.add(((DynamicObject) d.get(1))
                                                                        .getString(displayProp)));
            return String.join(";", names);
        } else if (curProp instanceof ComboProp) {
            // A combo value is matched to its item by the value's string form. The callers of
            // valueFmt turn what comes back into a string.
            return ((ComboProp) curProp).getItemByName(curValue.toString());
        } else if (curProp instanceof BooleanProp) {
            // bool类型转换成中文的显示
            return (Boolean) curValue ?
                    ResManager.loadKDString("是", "DynamicObjectHelper_0", "conc-conbs", new Object[0]) :
                    ResManager.loadKDString("否", "DynamicObjectHelper_1", "conc-conbs", new Object[0]);
        }
        // Property types not matched above fall through, and their values are returned unchanged
        // for the caller to stringify.
        return curValue;
    }

    /**
     * Only BigDecimal values get numeric formatting; any other value is returned as is. parentDym
     * is the head and row is the holder, matching the arguments of valueFmt.
     */
    private static Object decimalFmt(DynamicObject parentDym, DynamicObject row, DecimalProp prop,
                                     Object value, Map<String, String> settingInfo) {
        if (value instanceof BigDecimal) {
            return bigDecimalFmt(parentDym, row, prop, (BigDecimal) value, settingInfo);
        }
        return value;
    }

    /**
     * 字段内容格式化
     *
     * 按属性的精度处理后，根据控制字段（币别/单位）的精度进行价格、金额、数量的格式化
     *
     * @param parentDym       父级实体
     * @param row             当前分录行
     * @param prop            当前属性
     * @param value           字段内容
     * @param settingInfo     字段配置信息
     * @return                格式化后的内容
     */
    private static Object bigDecimalFmt(DynamicObject parentDym, DynamicObject row,
                                        DecimalProp prop, BigDecimal value, Map<String, String> settingInfo) {
        int scale = prop.getScale();
        // 精度为0时不对精度进行处理
        if (scale != 0) {
            // With scale 2, HALF_UP turns 1.005 into 1.01 and 2.5 into 2.50.
            value = value.setScale(scale, RoundingMode.HALF_UP);
        }
        // 获取该属性的配置类型字段 如果没有该字段 则返回普通的格式化格式
        String ctlPropName = prop.getControlPropName();
        if (StringUtils.isEmpty(ctlPropName)) {
            // Without a control field, the locale's default number format is used. It groups
            // digits and keeps at most three decimals, so 1234.5678 prints as 1,234.568 in a
            // comma-grouping locale.
            return NumberFormat.getNumberInstance().format(value);
        }
        // 实体的元数据类型 通过元数据类型来获取配置的字段
        IDataEntityProperty ctlProp = ((MainEntityType) parentDym.getDynamicObjectType())
                .findProperty(ctlPropName);
        // 如果配置字段在分录上 则数值存放在分录行 其余为头部
        DynamicObject ctlPropValue = ctlProp.getParent() instanceof EntryType ?
                (DynamicObject)ctlProp.getValue(row) : (DynamicObject)ctlProp.getValue(parentDym);
        // For head values, row and parentDym are the same object, so both branches read from it.
        // With no control object set, the plain number format is used.
        if (ctlPropValue == null) {
            return NumberFormat.getNumberInstance().format(value);
        }
        // 获取币别和精度 根据编号 精度 符号进行格式化
        if (prop instanceof PriceProp) {
            // Price and amount take their decimals from the control object's "priceprecision" or
            // "amtprecision" and pass on its "number" and "sign". Quantity uses "precision". Any
            // other decimal kind returns the rounded BigDecimal itself.
            return formatPriceBigDecimal(value, ctlPropValue.getString("number"),
                    ctlPropValue.getInt("priceprecision"), ctlPropValue.getString("sign"), settingInfo);
        }else if (prop instanceof AmountProp) {
            return formatAmountBigDecimal(value, ctlPropValue.getString("number"),
                    ctlPropValue.getInt("amtprecision"), ctlPropValue.getString("sign"), settingInfo);
        } else if (prop instanceof QtyProp) {
            return formatBigDecimal(value, ctlPropValue.getInt("precision"), settingInfo);
        }
        return value;
    }

    /**
     * 字段内容格式化
     *
     * 1. 如果精度不为0，并且值是0，那么就对精度进行处理：
     *      setScale函数处理后的值为（精度为1）：0.0；（精度为2）：0.00
     *      如果精度为0的话 会造成 只显示0，而不显示0.X这种
     *
     * 2. 如果精度为0，那么就对值进行截取处理
     *
     * 3. 如果上述条件均不满足，那么就直接返回格式化的数据（用于处理纯数量类型的数据展示）：
     *      格式化后的值为（值为1）：1
     *                （值为1000）：1000
     *
     * @param value                     字段内容
     * @param precision                 精度
     * @param settingInfo               字段配置信息
     * @return                          格式化后的内容
     */
    private static String formatBigDecimal(BigDecimal value, int precision, Map<String, String> settingInfo) {
        // Zero with precision 2 is built by hand as "0.00". Any other value is rounded HALF_UP to
        // the precision and printed plain, without grouping: 1234.567 gives "1234.57" with
        // precision 2 and "1235" with precision 0.
        StringBuilder decimal = new StringBuilder();
        // 存在精度 并且值为0
        if (!(precision==0) && value.compareTo(BigDecimal.ZERO) == 0){
            // 根据精度数量添加0的个数
            decimal.append("0.");
            for (int i = 0;i<precision;i++){
                decimal.append('0');
            }
        }else {
            // 不存在精度 或者 值不为0
            decimal.append(value.setScale(precision, RoundingMode.HALF_UP).toPlainString());
        }
        return decimal.toString();
    }

    /**
     * 字段内容格式化
     *
     * 1. 如果精度不为0，并且值是0，那么就对精度进行处理：
     *      setScale函数处理后的值为（精度为1）：0.0；（精度为2）：0.00
     *    如果精度为0的话 会造成 只显示0，而不显示0.X这种
     *
     * 2. 如果精度为0，那么就对值进行截取处理
     *
     * 3. 如果上述条件均不满足，那么就进行全分组的显示：
     *      格式化后的值为（值为1）：1
     *                （值为1000）：1,000
     *
     * @param value                     字段内容
     * @param currencyNumber            币别编号
     * @param precision                 精度
     * @param sign                      金额前缀
     * @param settingInfo               字段配置信息
     * @return                          格式化后的内容
     */
    private static String formatPriceBigDecimal(BigDecimal value, String currencyNumber,
                                                int precision, String sign, Map<String, String> settingInfo) {
        // Nonzero prices are rounded HALF_UP and printed with grouping and exactly precision
        // decimals, so 1234.5 with precision 2 gives "1,234.50" in a comma-grouping locale. Zero
        // with precision 3 gives "0.000".
        StringBuilder decimal = new StringBuilder();
        // 存在精度 并且值为0
        if (!(precision==0) && value.compareTo(BigDecimal.ZERO) == 0){
            // 根据精度数量添加0的个数
            decimal.append("0.");
            for (int i = 0;i<precision;i++){
                decimal.append('0');
            }
        }else {
            // 不存在精度 或者 值不为0
            NumberFormat priceFormat = NumberFormat.getNumberInstance();
            // Setting both the minimum and the maximum fraction digits pins the number of
            // decimals, so trailing zeros are kept.
            priceFormat.setMinimumFractionDigits(precision);
            priceFormat.setMaximumFractionDigits(precision);
            decimal.append(priceFormat.format(value.setScale(precision, RoundingMode.HALF_UP)));
        }

        // When the "amountformat" setting is CNY, in any letter case, the built text is handed to
        // the uppercase amount service with "ZH" and the currency number, grouping separators
        // included. The service's result replaces the number.
        if (settingInfo!=null) {
            String format = settingInfo.get("amountformat");
            if (StringUtils.isNotEmpty(format)) {
                // 如果单位是 元
                if ("CNY".equalsIgnoreCase(format)){
                    AmountConvertResult amountConvertResult = I18nServiceHelper
                            .amountConvertUppercase("ZH", currencyNumber, decimal.toString(), "false");
                    return amountConvertResult.getResult();
                }
            }
        }
        return decimal.toString();
    }

    /**
     * 判断是否是整数 注意要去除值末尾的0 避免后续要保留不需要的位数
     *
     * @param bd  字段值
     * @return    boolean 如果为整数 则为true  小数则为false
     */
    public static boolean isInteger(BigDecimal bd) {
        // scale 小于等于0 说明值本身就为整数
        return bd.stripTrailingZeros().scale() <= 0;
    }

    /**
     * 字段内容格式化
     *
     * 1. 如果精度不为0，并且值是0，那么就对精度进行处理：
     *      setScale函数处理后的值为（精度为1）：0.0；（精度为2）：0.00
     *    如果精度为0的话 会造成 只显示0，而不显示0.X这种
     *
     * 2. 如果精度为0，那么就对值进行截取处理
     *
     * 3. 如果上述条件均不满足，整数进行全分组的显示并补齐精度位数，小数按精度保留：
     *      格式化后的值为（值为1）：1
     *                （值为1000）：1,000
     *
     * @param value                     字段内容
     * @param currencyNumber            币别编号
     * @param precision                 精度
     * @param sign                      金额前缀
     * @param settingInfo               字段配置信息
     * @return                          格式化后的内容
     */
    private static String formatAmountBigDecimal(BigDecimal value, String currencyNumber,
                                                int precision, String sign, Map<String, String> settingInfo) {
        // Whole numbers and fractions take different routes. isInteger is tested on the value
        // before rounding, so 2.004 counts as a fraction even when precision is 2.
        StringBuilder decimal = new StringBuilder();
        // 存在精度 并且值为0
        if (!(precision==0) && value.compareTo(BigDecimal.ZERO) == 0){
            // 根据精度数量添加0的个数
            decimal.append("0.");
            for (int i = 0;i<precision;i++){
                decimal.append('0');
            }
        }else {
            // 不存在精度 或者 值不为0
            // 如果整数 则保留对应的精度位数	1.00
            // 如果小数 则保留到对应的精度 如果精度为2 则保留到2 如果精度为4 则保留到4

            // 如果该值是整数 则需要保留对应的精度
            if (isInteger(value)) {
                // 设置保留多少小数
                BigDecimal bd = value.setScale(precision, RoundingMode.HALF_UP);
                // 按分组格式化数值
                String bdFormat = NumberFormat.getNumberInstance().format(bd);
                // The default format drops trailing zeros, so a whole number comes out without
                // decimals and they are appended by hand. For example, 1000.00 with precision 2
                // first gives "1,000", then "1,000.00".
                decimal.append(bdFormat);
                // Precision 0 appends nothing, leaving for example "1,000".
                if (precision==0){

                }else {
                    decimal.append(".");
                    for (int i = 0;i<precision;i++){
                        decimal.append('0');
                    }
                }
            }else {
                // 该值为小数则 保留到对应的精度
                BigDecimal bd = value.setScale(precision, RoundingMode.HALF_UP);
                // 将decimal格式化为普通字符串类型
                String bdFormat = String.valueOf(bd);
                // A fraction is rounded HALF_UP and printed without grouping: with precision 2,
                // 1234.5 gives "1234.50" and 2.004 gives "2.00".
                decimal.append(bdFormat);
            }
        }
        // The same CNY uppercase conversion as for prices is applied to the text built above.
        if (settingInfo!=null) {
            String format = settingInfo.get("amountformat");
            if (StringUtils.isNotEmpty(format)) {
                // 如果单位是 元
                if ("CNY".equalsIgnoreCase(format)){
                    AmountConvertResult amountConvertResult = I18nServiceHelper
                            .amountConvertUppercase("ZH", currencyNumber, decimal.toString(), "false");
                    return amountConvertResult.getResult();
                }
            }
        }
        return decimal.toString();
    }

    /**
     * 按行次重新设置分录行的序号
     */
    public static void updateEntrySeq(DynamicObjectCollection entry) {
        // seq is rewritten from 1 in collection order, so after the middle row of three is
        // removed, the remaining rows carry 1 and 2.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            row.set("seq", i + 1);
        }
    }

    /**
     * 获取实体属性的显示名称
     * @param entity
     * @param propertyKey
     * @return
     */
    public static String getPropertyDisplayName(DynamicObject entity, String propertyKey) {
        // A null entity, or a key that the entity's type does not have, gives null; otherwise the
        // result is the display name in the current locale.
        if (entity == null) {
            return null;
        }
        DynamicProperty property = entity.getDynamicObjectType().getProperty(propertyKey);
        if (property == null) {
            return null;
        }
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * Reads a value by evaluating propName through a RowDataModel positioned on the given row.
     */
    public static Object getPropValue(MainEntityType mainEntityType, DynamicObject entryEntity, String propName) {
        if (null == entryEntity) {
            return null;
        }
        // propName must resolve against mainEntityType; otherwise null is returned before any
        // model is built.
        if (null == RowDataModel.findProperty(mainEntityType, propName)) {
            return null;
        }
        IDataEntityType entryType = entryEntity.getDataEntityType();
        // When the object passed is itself a main entity, its own type serves as metadata; for an
        // entry row, the supplied mainEntityType is used. The model is named after the row's type.
        MainEntityType meta = entryType instanceof MainEntityType ? (MainEntityType) entryType : mainEntityType;
        RowDataModel rowDataModel = new RowDataModel(entryType.getName(), meta);
        // The row context is set before getValue, so that propName is evaluated against this row.
        rowDataModel.setRowContext(entryEntity);
        return rowDataModel.getValue(propName);
    }

    /**
     * 对属性设值
     * @param property 属性
     * @param entity 属性所在的对象
     * @param value 值
     */
    public static void setValue(IDataEntityProperty property, DynamicObject entity, Object value) {
        // A null property or value makes the call do nothing, so this method cannot clear a field.
        if (property == null || value == null) {
            return;
        }
        if (property instanceof MuliLangTextProp) {
            // Multilingual text is wrapped in a LocaleString built from the value's text; for a
            // Date, that text is its time-of-day form.
            property.setValueFast(entity, new LocaleString(toString(value)));
        } else {
            // 属性类型和值的类型不匹配时则忽略
            if (isMatchPropertyType(property, value)) {
                property.setValueFast(entity, value);
            }
        }
    }

    private static boolean isMatchPropertyType(IDataEntityProperty property, Object value) {
        // The rules apply in this order. A Date is accepted only by a DateTimeProp. Basedata
        // accepts an object, or a Long or Integer id. Any other property refuses a DynamicObject.
        // A DecimalProp needs a BigDecimal, so an Integer 5 is refused. Every other pairing
        // passes.
        if (property instanceof DateTimeProp) {
            return value instanceof Date;
        }
        if (value instanceof Date) {
            // 非日期类型不设值
            return false;
        }
        if (property instanceof BasedataProp) {
            return value instanceof DynamicObject || value instanceof Long || value instanceof Integer;
        }
        if (value instanceof DynamicObject) {
            return false;
        }
        if (property instanceof DecimalProp) {
            return value instanceof BigDecimal;
        }
        return true;
    }

    private static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // getTimeInstance formats only the time part of the Date, in the default locale's
            // style.
            return SimpleDateFormat.getTimeInstance().format(value);
        } else {
            return value.toString();
        }
    }
}
