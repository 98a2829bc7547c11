/*
 * Lets the user pick fields from several business objects and hand the picks back to the calling
 * page. A tree has one node per business object found in the template configuration named by the
 * tplconfig custom parameter. Clicking a node fills the entryentity grid with that object's
 * fields, and clicking grid rows stores the selection in the page cache under CACHE_HEAD plus the
 * node id. The F7 selected list is redrawn from every cached selection, and removing items from it
 * edits or clears the cache. On confirm, the cached selections become lists of field numbers keyed
 * by node id, returned with the supIds and quetionId parameters.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmQuestionsetingEdit extends AbstractTreeListPlugin implements TreeNodeClickListener, ClickListener, RowClickEventListener, F7SelectedListRemoveListener{
	
	/**
	 * 无用字段添加到这里过滤。
	 */
	public final static HashSet<String> FILTER_FIELDS = new HashSet<String>(12);
	static {
		FILTER_FIELDS.add("mainorg");
		FILTER_FIELDS.add("projectf7");
		FILTER_FIELDS.add("parentid");
		FILTER_FIELDS.add("entitykey");
		FILTER_FIELDS.add("pentitykey");
		FILTER_FIELDS.add("chgsrcbillid");
		FILTER_FIELDS.add("bidchange");
		FILTER_FIELDS.add("ispurlistcomp");
		FILTER_FIELDS.add("comppageconfig");
		FILTER_FIELDS.add("defaultvalueconfig");
		FILTER_FIELDS.add("billstatus");
		FILTER_FIELDS.add("compbillno");
	}
	
	
	public static final String SELECTF7 = "f7selectedlistap";
	/**
	 * Starts every page-cache key that holds a node's selection and also each cached entry, whose
	 * form is CACHE_HEAD + nodeId + "&" + field number + "&" + row index + "@" + display name.
	 */
	public static final String CACHE_HEAD = "selcte_";
	@Override 
	public void registerListener(EventObject e) { 
		super.registerListener(e);
        Button button = this.getControl("btnok");
        button.addClickListener(this);
        TreeView treeView = (TreeView)getView().getControl("treeviewap");
        if(null != treeView) {
        	treeView.addTreeNodeClickListener(this);
        }
        
        F7SelectedList f7SelectedList = (F7SelectedList)this.getView().getControl(SELECTF7);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        if(null != grid) {
            grid.addRowClickListener(this);
        }
    }
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Button source = (Button) evt.getSource();
		String operationKey = source.getOperationKey();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		if (Objects.isNull(customParams)) {
			return;
		}
		if ("bar_confirm".equals(operationKey)) {
			
			Map<String, String> all = this.getPageCache().getAll();
			if (Objects.nonNull(all)) {
				Set<String> keySet = all.keySet();
				// Only keys carrying CACHE_HEAD hold selections; other page-cache entries are
				// ignored.
				List<String> cacheSelectKey = keySet.stream().filter(x -> x.startsWith(CACHE_HEAD)).collect(Collectors.toList());
				
				HashMap<String, Object> retrunParm = new HashMap<String, Object>(12);
				for (String selectKey : cacheSelectKey) {
					String vselectValue = all.get(selectKey);
					List<String> numList = cacheSelectNumToList(vselectValue);
					List<String> valueLists= new ArrayList<String>(12);
					for (String s : numList) {
						// An entry such as selcte_e&number&3@Code splits into three parts, and the
						// middle one, the field number, is what the parent receives.
						String[] split = s.split("&");
						if (split.length > 2) {
							String num = split[1];
							valueLists.add(num);
						}
					}
					
					// Maps the node id, which is the business object name, to its field numbers.
					// supIds and quetionId are copied inside the loop, so with no cached selection
					// the returned map is empty.
					retrunParm.put(selectKey.replace(CACHE_HEAD, ""), valueLists);
					Object supIds = customParams.get("supIds");
					Object quetionId = customParams.get("quetionId");
					retrunParm.put("supIds", supIds);
					retrunParm.put("quetionId", quetionId);
				}
				// return parameter to the parent page.
	        	this.getView().returnDataToParent(retrunParm);
			}
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Saves the focused node's current grid selection first, then rebuilds the whole selected
		// list from the cache so picks made under other nodes stay visible.
		List<ValueTextItem> result = new ArrayList<ValueTextItem>(12);
		F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(SELECTF7);
		putSelectRowToCache();
		cachToSelectListValue(result);
		f7SelectedList.removeAllItems();
		f7SelectedList.addItems(result);
		this.getView().updateView(SELECTF7);
	}
	
	@Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        // A removed item's parameter is its value, e.g. selcte_e&number&3, whose first part is the
        // cache key and second the field number. Every cached entry with that number is dropped
        // and the list written back, becoming [] once emptied.
        Object param = f7SelectedListRemoveEvent.getParam();
        if(Objects.nonNull(param)) {			
        	String paramStr = param.toString().trim();
        	String[] splitParamStr = paramStr.split("&");
        	if (Objects.nonNull(splitParamStr) && splitParamStr.length == 3) {
        		String cacheKey = splitParamStr[0]; //缓存的key
        		String numberIndex = splitParamStr[1];
        		Map<String, String> all = this.getPageCache().getAll();
        		String cacheSelectNumber = all.get(cacheKey);
        		List<String> list = cacheSelectNumToList(cacheSelectNumber);
        		Iterator<String> iterator = list.iterator();
        		while(iterator.hasNext()) {
        			String[] next = iterator.next().split("&");
        			if (next.length > 1 && next[1].equals(numberIndex)) {
        				iterator.remove();
        			}
        		}
        		this.getPageCache().put(cacheKey, list.toString());
        		// Rebuilding the grid also re-applies the remaining cached selection to its rows.
        		bulidShowFields(getNowNodeId());
        	}
        } else {
        	// No parameter means remove-all: every selection key is deleted and the grid
        	// refreshed.
        	Map<String, String> all = this.getPageCache().getAll();
			Set<String> keySet = all.keySet();
			List<String> removeAllKey = keySet.stream().filter(x -> x.startsWith(CACHE_HEAD)).collect(Collectors.toList());
			this.getPageCache().batchRemove(removeAllKey);
			this.getView().updateView("entryentity");
        }
	}
	
	
	public void afterCreateNewData(EventObject e) {
		TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
		// The root must be built first because buildRootNode deletes all existing nodes before
		// adding it.
		buildRootNode();
		initTree();
		treeView.setRootVisible(true);
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		Object nodeId = e.getNodeId();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		if(Objects.nonNull(nodeId)) {
			// The root node "0" has no entity behind it, so the grid is only emptied.
			if("0".equals(nodeId.toString())) {				
				model.deleteEntryData("entryentity");
				this.getView().updateView("entryentity");
				return;
			}
			bulidShowFields(nodeId.toString());
		}	
	}

	/**
	 * Replaces the focused node's cached selection with the rows now selected, or removes its key
	 * when none are. Example: rows 2 and 5 on node e give [selcte_e&number&2@Code,
	 * selcte_e&name&5@Name] stored under selcte_e.
	 */
	private void putSelectRowToCache() { 
		IPageCache pageCache = this.getView().getPageCache();
		
		List<String> listNum = new ArrayList<String>(12);
		AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
		int[] selRows = grid.getEntryState().getSelectedRows();
		DynamicObjectCollection entryentity = this.getModel()
				.getDataEntity(true).getDynamicObjectCollection("entryentity");
		String nowNodeId = getNowNodeId();
		if("0".equals(nowNodeId)) {
			return;
		}
		if (selRows.length == 0) {
			pageCache.remove(CACHE_HEAD + nowNodeId);
			return;
		}
		Map<String,String> map  = new HashMap<>(16);
		for(int i:selRows) {
			// Selected row indices index straight into the entry collection, so the stored index
			// is also the grid row to reselect later.
			DynamicObject dynamicObject = entryentity.get(i);
			if(Objects.isNull(dynamicObject)) {
				continue;
			}
			listNum.add(
					CACHE_HEAD +
					nowNodeId + 
					"&" +
					dynamicObject.getString("number") + "&" + i+"@"+dynamicObject.getString("name"));
			if(Objects.nonNull(nowNodeId)) {
				// The map has a single key and is overwritten each pass, so after the loop it
				// holds the full list.
				map.put(CACHE_HEAD+nowNodeId,listNum.toString());
			}
		}
		pageCache.put(map);
	}
	
	private void cachToSelectListValue(List<ValueTextItem> result) {
		IPageCache pageCache = this.getView().getPageCache();
		Map<String, String> allPageCache = pageCache.getAll();
		Set<String> keySet = allPageCache.keySet();
		// Every cache key is offered; addValueTextItemByCachKey skips those without CACHE_HEAD.
		for (String key : keySet) {
			addValueTextItemByCachKey(result, key, allPageCache);
		}
	}
	
	/**
	 * Turns one cached selection string into selected-list items: the part before @ becomes the
	 * value and the part after it the text.
	 */
	private void addValueTextItemByCachKey(List<ValueTextItem> result, String cacheKey,Map<String, String> allPageCache) {
		if (cacheKey.startsWith(CACHE_HEAD)) {
			String selectValue = allPageCache.get(cacheKey);
			if (StringUtils.isEmpty(selectValue)) {
				return;
			}
			// Strips the brackets List.toString added; an emptied list "[]" becomes empty and
			// yields nothing.
			String replace = selectValue.replace("[", "").replace("]", "");
			if (StringUtils.isEmpty(replace)) {
				return;
			}
			// Splits only at a comma followed by optional spaces and CACHE_HEAD, so a comma inside
			// a display name does not break an entry.
			String[] split = replace.split(",\\s*(?=" + CACHE_HEAD + ")");
			for (String s : split) {
				String[] value = s.split("@");
				// An entry whose name itself contains @ splits into more than two parts and is
				// skipped.
				if (Objects.nonNull(value) && value.length == 2) {
					ValueTextItem valueTextItem = new ValueTextItem(value[0].trim(), value[1].trim());
					result.add(valueTextItem);
				}
			}
		}
	}

	/**
	 * Same parsing as addValueTextItemByCachKey but keeps each whole trimmed entry, display name
	 * included; null, empty or [] give an empty list.
	 */
	private List<String> cacheSelectNumToList(String cacheSelect) {
		List<String> list = new ArrayList<String>(12);
		if (StringUtils.isEmpty(cacheSelect)) {
			return list;
		}
		String replace = cacheSelect.replace("[", "").replace("]", "");
		if (StringUtils.isEmpty(replace)) {
			return list;
		}
		String[] split = replace.split(",\\s*(?=" + CACHE_HEAD + ")");
		for (String s : split) {
			list.add(s.trim());
		}
		return list;
	}

	/**
	 * Returns the focused node's id, or null when no node is focused or the focused node is the
	 * root "0".
	 */
	public String getNowNodeId() {
		TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
        	return null;
        }
        Object id = focusNode.get("id"); 
        if(Objects.nonNull(id)) {
        	String s = id.toString();
        	if(!"0".equals(s)){
        		return s;
        	}
        }
        return null;
	}
	
	
	/**
	 * Fills the grid with one row per shown field of the named entity, sorted by label, skipping
	 * FILTER_FIELDS names and attachment properties. index grows only for kept rows, so rows stay
	 * contiguous. A field x under entry entry1 gets number entry1.x and a name joining both
	 * display names.
	 */
	private void bulidShowFields(String entityName) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
		if(Objects.isNull(mainType)) {
			return;
		}
		Map<String, IDataEntityProperty> allFields = new HashMap<String,IDataEntityProperty>(mainType.getAllFields());
		List<IDataEntityProperty> sortAllFields  = sortName(allFields); 
		TableValueSetter tableValueSetter = new TableValueSetter();
		int index = 0;
		for (IDataEntityProperty iDataEntityProperty : sortAllFields) {
			LocaleString displayName = iDataEntityProperty.getDisplayName();
			String number = iDataEntityProperty.getName();
			if (!filterShowField(number)) {
				continue;
			}
			if(!isfilterProperty(iDataEntityProperty)) {
				continue;
			}
			//增加分录前缀。
			IDataEntityType parentType = iDataEntityProperty.getParent();
			if(parentType instanceof EntryType) {
				LocaleString parentTypeDisplayName = parentType.getDisplayName();
				String parentTypeName = parentType.getName();
				// When either display name is missing the row gets only a number, no name; the
				// same holds for header fields below.
				if(Objects.nonNull(parentTypeDisplayName) && Objects.nonNull(displayName)){
					tableValueSetter.set("name",parentTypeDisplayName.toString()+"."+displayName.getLocaleValue(),index);
				}
				tableValueSetter.set("number",parentTypeName+"."+number,index);
			}else {
				if(Objects.nonNull(displayName)) {			
					tableValueSetter.set("name",displayName.getLocaleValue(), index);
				}
				tableValueSetter.set("number", number, index);
			}
			index++;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are replaced between beginInit and endInit, and the view is refreshed before
		// setSelectRow so the cached selection lands on the new rows.
		model.beginInit();
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity",tableValueSetter);
		model.endInit();
		this.getView().updateView("entryentity");
		setSelectRow();
	}

	/**
	 * Reselects grid rows from the focused node's cache entry; the third &-part of each value is
	 * the row index, e.g. selcte_e&number&3 selects row 3.
	 */
	private void setSelectRow() {
		List<ValueTextItem> selectListValue = new ArrayList<ValueTextItem>(12);
		String nowNodeId = getNowNodeId();
		Map<String, String> pageCache = getPageCache().getAll();
		// * 要素对应的key,key对应的数值，title
		addValueTextItemByCachKey(selectListValue, CACHE_HEAD + nowNodeId, pageCache);
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
		int[] selectRowInt = new int[selectListValue.size()];
		if (selectListValue.size() > 0) {
			for (int i = 0; i < selectListValue.size(); i++) {
				String value = selectListValue.get(i).getValue();
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				String[] splitIndex = value.split("&");
				// A value without exactly three parts leaves its slot at the default 0.
				if (Objects.nonNull(splitIndex) && splitIndex.length == 3) {
					int index = Integer.parseInt(splitIndex[2]);
					selectRowInt[i] = index; 
				}
			}
			grid.selectRows(selectRowInt, 1);
		}
	}
	
	/**
	 * Orders properties by their grid label: entry display name, a dot and field display name for
	 * entry fields, otherwise the field display name. A missing display name gives an empty label,
	 * which sorts first.
	 */
	private List<IDataEntityProperty> sortName(Map<String, IDataEntityProperty> allFields) {
		List<IDataEntityProperty> sortKey = new ArrayList<IDataEntityProperty>(12);
		Set<Map.Entry<String, IDataEntityProperty>> entries = allFields.entrySet();
		for (Map.Entry<String, IDataEntityProperty> entry : entries) {
			sortKey.add(entry.getValue());
		}
		if(sortKey.size() > 0) {
			sortKey.sort((x,y) ->{
				StringBuilder xName = new StringBuilder();
				StringBuilder yName = new StringBuilder();
				LocaleString xDisplayName = x.getDisplayName();
				LocaleString yDisplayName = y.getDisplayName();
				
				if(x.getParent() instanceof EntryType) {
					LocaleString parentDisplayName = x.getParent().getDisplayName();
					if(Objects.nonNull(parentDisplayName)) {
						if(Objects.nonNull(xDisplayName)) {										
							xName.append(parentDisplayName.toString()).append(".").append(xDisplayName.toString());
						}
					}
				}else {
					if(Objects.nonNull(xDisplayName)) {						
						xName.append(xDisplayName.toString());
					}
				}
				
				if(y.getParent() instanceof EntryType) {
					LocaleString parentDisplayName = y.getParent().getDisplayName();
					if(Objects.nonNull(parentDisplayName)) {
						if(Objects.nonNull(yDisplayName)) {	
							yName.append(parentDisplayName.toString()).append(".").append(yDisplayName.toString());
						}
					}
				}else {
					if(Objects.nonNull(yDisplayName)) {						
						yName.append(yDisplayName.toString());
					}
				}
				
				return xName.toString().compareTo(yName.toString());
			});
		}
		return sortKey;
	}

	/**
	 * Returns false only for names in FILTER_FIELDS.
	 */
	private Boolean filterShowField(String key) {
		Boolean isShow = Boolean.TRUE;
		if(FILTER_FIELDS.contains(key)){
			return Boolean.FALSE;
		}
		return isShow;
	}
	
	/**
	 * Clears the tree and adds a single focused, expanded root with id "0", which the rest of the
	 * class treats as having no entity.
	 */
	private void buildRootNode() {
		TreeView treeView = (TreeView)this.getControl("treeviewap");
        
        TreeNode node = new TreeNode("", "0",
         ResManager.loadKDString("对比项分类", "SrmQuestionsetingEdit_0", "scm-srm-formplugin", new Object[0]));
        treeView.deleteAllNodes();
        treeView.addNode(node);
        treeView.focusNode(node);
        treeView.expand("0");
	}
	
	/**
	 * Reads the template configuration whose id is the tplconfig parameter and takes the business
	 * object of each component entry row. A child of the root is added for each one whose metadata
	 * and display name are found; its node id is the business object name, later passed to
	 * bulidShowFields.
	 */
	public void initTree() {
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		if(Objects.isNull(treeView)) {
			return;
		}
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		if(Objects.isNull(customParams)) {
			return;
		}
		
		Object tplconfig = customParams.get("tplconfig");
		if(Objects.isNull(tplconfig)) {
			return;
		}
		
		DynamicObjectCollection components = QueryServiceHelper.query("pds_tplconfig", "compentry.component.bizobject", new QFilter[] {new QFilter("id", "=", tplconfig)});
		if(!CollectionUtils.isEmpty(components)) {
			List<String> bizobjects = components.stream()
					.map(x -> x.getString("compentry.component.bizobject"))
					.collect(Collectors.toList());
			if(!CollectionUtils.isEmpty(bizobjects)) {				
				for (String bizobject : bizobjects) {
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizobject);
					if(Objects.nonNull(dataEntityType)) {
						LocaleString displayName = dataEntityType.getDisplayName();
						if(Objects.nonNull(displayName)) {				
							treeView.addNode(new TreeNode("0", bizobject, displayName.getLocaleValue()));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns false for attachment properties so they are never listed as selectable fields.
	 */
	public Boolean isfilterProperty(IDataEntityProperty iDataEntityProperty) {
		if (iDataEntityProperty instanceof AttachmentProp) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}

}
