/*
 * Builds a per-supplier score-status grid for one evaluation plan, whose id comes from the form's
 * custom parameter "billid", and exports that grid to Excel. When new data is created, or when the
 * "refresh" toolbar item is clicked, it loads the plan's suppliers and scorers. It binds up to ten
 * distinct scorers to the fixed columns scorer1..scorer10, renames or hides those columns, and
 * stores column-to-scorer-name pairs in the page cache. It then reads the plan's score tasks and
 * writes one "scorer_entry" row per supplier, marking each scorer cell as scored or unscored. The
 * "export" operation reads the same page cache to title the scorer columns and drop unused ones,
 * then writes the grid rows as they stand.
 */
package kd.scm.srm.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.srm.common.enums.SrmScoreResultEnum;

/**
 * 评分汇总报表
 */
public class SrmEvaResultPlugin extends AbstractFormPlugin {
	// 日志记录对象
	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Subscribes to the "tbmain" toolbar so that clicks on its items, including "refresh",
		// reach beforeItemClick.
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("refresh".equals(key)) {// 刷新评分结果
			Object billId = this.getBillId();
			if (billId != null) {
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				// buildSupData appends a new batch of rows, so the old rows must be deleted first;
				// otherwise each refresh would list every supplier again.
				model.deleteEntryData("scorer_entry");
				QFilter filter = new QFilter("id", "=", billId);
				String selectFields = "billno,entryentity.supplier,entry_scorer.scorer";
				// The same load as in afterCreateNewData; buildSupData also rebuilds the scorer
				// column headers, their visibility and the page cache from this object.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle("srm_evaplan",
						selectFields, new QFilter[] { filter });
				this.buildSupData(obj);
			}
		}
	}

	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		// 将评分结果导出Excel
		switch (operateKey) {
			case "export":
				this.export();// 导出
				break;
			default:
				break;
		}
	}

	/**
	 * 导出
	 */
	protected void export() {
		final IFormView view = this.getView();
		try {
			// 实体对象
			final ExcelDataEntity excelDataEntity = new ExcelDataEntity();
			// 创建一个sheet
			excelDataEntity.createSheet();
			// 文件名 评分结果.xlsx
			excelDataEntity.setFileName(ResManager.loadKDString("评分结果.xlsx",
					"SrmEvaResultPlugin_0", "scm-srm-formplugin", new Object[0]));
			// 设置从表单标识
			excelDataEntity.setEntityKey("srm_evaresult");
			// 设置分录的标识
			excelDataEntity.setEntryKey("scorer_entry");
			// 设置表头
			this.setExcelHeader(excelDataEntity);
			// 设置表格body
			this.setEexclBody(excelDataEntity);
			// 导出excel
			ExcelUtil.exportExcel(view, excelDataEntity);
		} catch (IOException e) {
			// 导出失败。
			this.getView().showMessage(ResManager.loadKDString("导出失败。",
					"SrmEvaResultPlugin_1", "scm-srm-formplugin", new Object[0]));
			log.error("导出失败：" + e.getMessage());
		}
	}

	/**
	 * 设置表头
	 *
	 * @param excelDataEntity
	 * @throws IOException
	 */
	private void setExcelHeader(final ExcelDataEntity excelDataEntity) throws IOException {
		// 设置表头列
		ExcelUtil.setColumn(excelDataEntity);
		// Holds the keys scorer1..scorer10 and is used only to test whether a column is a scorer
		// column.
		Map<String,String> scorerColumnKeyMap = new HashMap<>(8);
		for (int i = 0; i < 10; i++) {
			int index =  i + 1;
			StringBuilder supPriceSb = new StringBuilder("scorer");
			supPriceSb.append(index);
			scorerColumnKeyMap.put(supPriceSb.toString(),supPriceSb.toString());
		}
		// 获得缓存
		Map<String, String> cache = this.getPageCache().getAll();
		// key集合
		List<String> oldcolumnList = excelDataEntity.getColumnKeyList();
		List<String> columnList = new ArrayList<>(oldcolumnList);
		List<String> unExportColList = new ArrayList<>();
		for (final String column : excelDataEntity.getColumnKeyList()) {
			final String supName = cache.get(column);
			// A column is kept if the page cache has a scorer name for it, or if it is not a
			// scorer column at all; only scorer columns with no scorer bound are dropped. For
			// example, with three scorers bound, scorer4..scorer10 are removed.
			if (null != supName || null == scorerColumnKeyMap.get(column)) {
				continue;
			}else{
				unExportColList.add(column);
				continue;
			}
		}
		if (!columnList.isEmpty()) {
			columnList.removeAll(unExportColList);
		}
		// The narrowed list is stored back before titles and rows are built, because
		// getColumnTitle and setEexclBody both read from it.
		excelDataEntity.setColumnKeyList(columnList);
		// 根据每一列的key获得其对应的标题
		final List<String> columnTitle = this.getColumnTitle(columnList);
		excelDataEntity.setExcelHeader(columnTitle);
	}

	/**
	 * 根据每一列的key获得其对应的标题
	 *
	 * @param columnList key集合
	 * @return
	 */
	private List<String> getColumnTitle(final List<String> columnList) {
		final List<String> columnTitleList = new ArrayList<>();
		final IDataModel model = this.getModel();
		final Map<String, String> cache = this.getPageCache().getAll();
		for (final String column : columnList) {
			// For scorer columns, the cached scorer name replaces the generic header; other
			// columns fall back to the property's display name.
			final String supName = cache.get(column);
			if (null != supName) {
				columnTitleList.add(supName);
				continue;
			}
			final DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
			if (pro != null) {
				columnTitleList.add(pro.getDisplayName().toString());
			}
		}
		return columnTitleList;
	}

	/**
	 * 设置表格body
	 *
	 * @param excelDataEntity
	 * @throws IOException
	 */
	private void setEexclBody(final ExcelDataEntity excelDataEntity) throws IOException {
		int rowCount = this.getModel().getEntryRowCount("scorer_entry");
		// 获得key集合
		final List<String> columnKeyList = excelDataEntity.getColumnKeyList();
		for (int i = 0; i < rowCount; i++) {
			final List<String> rowData = this.getRowDataByIndex(columnKeyList, i);
			// Entry row i is written at position i + 1, so data positions are offset by one from
			// entry indexes.
			excelDataEntity.createRow(0, i + 1);
			excelDataEntity.setRowValue(0, rowData, i + 1);
		}
	}

	private List<String> getRowDataByIndex(List<String> columnKeyList, int i) {
		// 定义每一列数据的集合
		List<String> rowData = new ArrayList<>(columnKeyList.size());
		// 获得每一行对应的实体对象
		DynamicObject dyObj = this.getModel().getEntryRowEntity("scorer_entry", i);
		// 遍历出每一列的key值 然后通过key值获得每一列值
		for (String column : columnKeyList) {
			// 获取值
			Object columnVal = dyObj.get(column);
			Object val = "";
			// Converts a cell by type: null becomes empty text, a referenced object becomes its
			// "name", and a zero decimal becomes empty text. Any other value is treated as a
			// score-result code and shown as the matching SrmScoreResultEnum name.
			if (columnVal == null) {
				val = "";
			} else if (null != columnVal && columnVal instanceof DynamicObject) {
				val = ((DynamicObject) columnVal).get("name");
			} else if (columnVal instanceof BigDecimal) {
				if(((BigDecimal) columnVal).compareTo(BigDecimal.ZERO)==0){
					val = "";
				}else{
					val = columnVal;
				}
			} else {
				val = columnVal;
				// Every value that is not null, a reference or a decimal passes through fromVal,
				// so this branch expects the codes stored by buildSupData.
				val = SrmScoreResultEnum.fromVal(String.valueOf(val)).getName();
			}
			rowData.add(String.valueOf(val));
		}
		// 按行返回数据
		return rowData;
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// 评分结果根据ID获取评分任务的供应商和评委信息
		Object billId = this.getBillId();
		// If no "billid" parameter is present, nothing is loaded and the entry stays empty.
		if (billId != null) {
			QFilter filter = new QFilter("id", "=", billId);
			String selectFields = "billno,entryentity.supplier,entry_scorer.scorer";
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("srm_evaplan", selectFields,
					new QFilter[] { filter });
			this.buildSupData(obj);
		}
	}

	/**
	 * 从页面参数获取单据ID
	 *
	 * @return Object
	 */
	private Object getBillId() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		// Returns the raw parameter value, of whatever type the caller supplied; callers pass it
		// straight into a QFilter.
		return param.get("billid");
	}

	/**
	 * Row i of the batch corresponds to supplier entry i of the plan. For each supplier, it scans
	 * all score-task rows and keeps those whose supplier matches and whose scorer has a bound
	 * column. It then writes HAVASCORED or UNSCORED into that scorer's column. Once a
	 * supplier_scorer pair has recorded false, any later row for the pair writes UNSCORED. For
	 * example, rows (s1,A,true) then (s1,A,false) leave UNSCORED, and (s1,A,false) then
	 * (s1,A,true) also leave UNSCORED.
	 */
	private void buildSupData(final DynamicObject obj) {
		final DynamicObjectCollection supCols = obj
				.getDynamicObjectCollection("entryentity");
		final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

		final DynamicObjectCollection scorerCols = obj
				.getDynamicObjectCollection("entry_scorer");
		// Must run before rows are filled, because it sets the scorer-id-to-column map used below
		// and fills the page cache that export depends on.
		Map<String, String> scoreColumRelMap = this.buildEntrySrorerColumns(scorerCols);
		Map<String, Boolean> scorerIsScoreMap = new HashMap<String, Boolean>(8);
		Object billId = this.getBillId();
		DynamicObjectCollection scoreTaskCols = this.getSrmScoreTaskData(billId);
		final int supColSize = supCols.size();
		final TableValueSetter ts = new TableValueSetter();
		for (int i = 0; i < supColSize; i++) {
			final DynamicObject sup = supCols.get(i).getDynamicObject("supplier");
			for (DynamicObject scoreTaskCol : scoreTaskCols) {
				Object supId = scoreTaskCol.get("supplier");
				// Ids are compared as strings, because the query returns the supplier id under the
				// alias "supplier", and its type may differ from the pk value.
				if (null == supId || !supId.toString().equals(String.valueOf(sup.getPkValue()))) {
					continue;
				}
				Object scorerId = scoreTaskCol.get("scorer");
				if (null == scorerId) {
					continue;
				}
				String column = scoreColumRelMap.get(scorerId.toString());
				if (null == column) {
					continue;
				}
				String scorerKey = supId + "_" + scorerId;
				Boolean hasScored = scorerIsScoreMap.get(scorerKey);
				// A pair already known to be unscored stays unscored, regardless of what later
				// task rows say.
				if (null != hasScored && !hasScored) {
					ts.set(column, SrmScoreResultEnum.UNSCORED, i);
					continue;
				}
				boolean isScore = scoreTaskCol.getBoolean("scorerscored");
				if (isScore) {
					// 0、已评分，显示评分
					ts.set(column, SrmScoreResultEnum.HAVASCORED, i);
				} else {
					// 1、未评分，显示未评分。
					ts.set(column, SrmScoreResultEnum.UNSCORED, i);
				}
				scorerIsScoreMap.put(scorerKey, isScore);
			}
			// 设置供应商
			ts.set("supplier", sup.getPkValue(), i);
		}
		// All rows are created in one batch and added after any rows already in the entry.
		model.batchCreateNewEntryRow("scorer_entry", ts);
	}

	/**
	 * Removes repeated scorers from the loaded plan's collection in place, keeping the first
	 * occurrence. It binds distinct scorer i to the column "scorer" + (i + 1), for i from 0 to 9.
	 * Scorers beyond the tenth get no column, so buildSupData skips their tasks. It returns a map
	 * from scorer pk to column key and caches column key to scorer name.
	 */
	private Map<String, String> buildEntrySrorerColumns(DynamicObjectCollection scorerCols) {
		Map<String, String> scorerColumnNameMap = new HashMap<>(8);
		Map<String, String> scorerColumnRelation = new HashMap<>(8);
		//评委列数上限为10
		int count = 10;
		//评委若有重复则剔除
		List<String> scorePkIdCache = new ArrayList<>();
		Iterator<DynamicObject> iterator = scorerCols.iterator();
		while(iterator.hasNext()){
			String scorePkId = String.valueOf(iterator.next().getDynamicObject("scorer").getPkValue());
			if(scorePkIdCache.contains(scorePkId)){
				iterator.remove();
			}
			scorePkIdCache.add(scorePkId);
		}
		final int supSize = scorerCols.size();
		final EntryGrid inquiryGrid = (EntryGrid) this.getView()
				.getControl("scorer_entry");
		for (int i = 0; i < count; i++) {
			int index = i + 1;
			String columnName = ResManager.loadKDString("评委", "SrmEvaResultPlugin_2", "scm-srm-formplugin",
					new Object[0]);
			StringBuilder scorerNameSb = new StringBuilder("scorer");
			scorerNameSb.append(index);
			if (i < supSize) {
				final DynamicObject scorerCol = scorerCols.get(i);
				// 评委名称
				DynamicObject scorer = scorerCol.getDynamicObject("scorer");
				columnName = scorer.getString("name");
				scorerColumnNameMap.put(scorerNameSb.toString(),columnName);
				scorerColumnRelation.put(String.valueOf(scorer.getPkValue()),scorerNameSb.toString());
				final LocaleString localStr = new LocaleString(columnName);
				inquiryGrid.setColumnProperty(scorerNameSb.toString(), "header", localStr);
				inquiryGrid.setColumnProperty(scorerNameSb.toString(), "text-align", "left");
				this.getView().setVisible(Boolean.TRUE, new String[] { scorerNameSb.toString() });
				continue;
			}
			// Columns with no scorer bound are hidden on the grid; setExcelHeader drops the same
			// columns from the export.
			this.getView().setVisible(Boolean.FALSE, new String[] { scorerNameSb.toString() });
		}
		// The column-to-name map is stored in the page cache so that a later export request can
		// title the scorer columns.
		this.getPageCache().put(scorerColumnNameMap);
		return scorerColumnRelation;
	}

	/**
	 * 获取评分任务分录数据
	 *
	 * @return DynamicObjectCollection
	 */
	private DynamicObjectCollection getSrmScoreTaskData(final Object billId) {
		QFilter filter = new QFilter("taskbillid", "=", billId);
		// Aliasing the nested fields flattens the result to one row per score-bill subentry, each
		// carrying that bill's supplier id, one scorer id and that scorer's scored flag.
		String selectFields ="billno,bizstatus,supplier.id supplier,entry.subentry.scorer.id scorer,entry.subentry.scorerscored scorerscored";
		DynamicObjectCollection scoreCols = QueryServiceHelper.query("srm_score", selectFields,
				new QFilter[] { filter });
		return scoreCols;
	}

}
