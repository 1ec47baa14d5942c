/*
 * Builds the self-service menu from the accessible forms in FormCache and an optional
 * MenuLayout.xml, held in one lazily loaded shared instance. The top-level list, menuItems, mixes
 * FormInfo entries, category name strings and null spacers, and categories maps each category name
 * to a list of the same kind. parseMenuNodes walks the layout first and records each placed form's
 * name in lower case. load then files every unplaced form under its category. getDisplayName reads
 * these lists to turn a form name into its description.
 */
package com.renvaro.selfservice;

import com.renvaro.common.StringUtils;
import com.renvaro.business.FormCache;
import com.renvaro.business.FormInfo;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.core.FileLocator;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormMenu {
	private static FormMenu instance;
	
	private List menuItems;	
	private Map<String, List> categories;	
	
	/**
	 * The first call builds and loads the instance under the class lock, and later calls return it
	 * without reloading.
	 */
	public static synchronized FormMenu getInstance() throws UnknownFormException, IOException {
		if (instance == null) {
			instance = new FormMenu();
			instance.load();
		}
		return instance;
	}
	
	/**
	 * Both collections are replaced with new lists under the instance lock, so a caller still
	 * holding an earlier list keeps the old contents.
	 */
	public void load() throws UnknownFormException, IOException {
		synchronized (this) {
			menuItems = new ArrayList();
			categories = new HashMap();			
			
			List<FormInfo> remainingForms = new ArrayList<FormInfo>();
			Set<String> sortedNames = new TreeSet<String>();
			for (FormInfo formInfo : FormCache.getInstance().getAllFormDetails()) {
				// Only forms the user can access, outside the Invisible category in any letter
				// case, take part.
				if (formInfo.getCanAccess() && !formInfo.getCategory().equalsIgnoreCase("Invisible")) {
					remainingForms.add(formInfo);
				}
			}
	
			if (FileLocator.fileExists("MenuLayout.xml")) {				
				InputStream stream = new FileInputStream(FileLocator.getFile("MenuLayout.xml"));
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) {
						// Not every parser supports these features
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(stream);
					// Only children of the root element are read, so the layout elements must sit
					// directly under it.
					parseMenuNodes(document.getDocumentElement().getChildNodes(), menuItems, remainingForms, sortedNames);
				}
				catch (Exception ex) {
					Logger.log(LogLevel.Error, "Error loading menu layout XML: " + ex.getMessage());
				} finally {
					stream.close();
				}
			}
			
			// Forms not placed by the layout file are grouped by their category
			Map formsByCategory = new HashMap();
			for (FormInfo formInfo : remainingForms) {
				if (!sortedNames.contains(formInfo.getName().toLowerCase())) {
					if(!formsByCategory.containsKey(formInfo.getCategory())){
						formsByCategory.put(formInfo.getCategory(), new ArrayList());
					}
					((List)formsByCategory.get(formInfo.getCategory())).add(formInfo);
				}
			}
			List categoryNames = new ArrayList();
			for (String category : (Set<String>)formsByCategory.keySet()) {
				List items = (List)formsByCategory.get(category);
				sortByName(items);
				// Forms with an empty category go straight into the top level, ahead of the new
				// category names appended below. Categories the layout created get their sorted
				// forms after the layout entries and are not added to the top level again.
				if(category.equals("")){
					menuItems.addAll(items);	
				}else{
					if(!categories.containsKey(category)){
						categories.put(category, new ArrayList());
						categoryNames.add(category);
					}
					categories.get(category).addAll(items);
				}
			}	
			
			// New categories are appended to the menu sorted by name
			sortByName(categoryNames);
			menuItems.addAll(categoryNames);
						
			// A category with no forms, including a layout category whose names matched nothing,
			// loses its name from the top level. remove drops only the first equal entry.
			for (String category : categories.keySet()) {
				if (categories.get(category).size() == 0)
					menuItems.remove(category);
			}
		}
	}
	
	/**
	 * Reads only direct children, in document order. A Category recurses with its own list, so a
	 * form lands in its nearest enclosing category, and an unmatched form name adds nothing.
	 */
	private void parseMenuNodes(NodeList nodeList, List items, List<FormInfo> remainingForms, Set<String> sortedNames) {
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node node = nodeList.item(index);
			if (node instanceof Element) {
				Element element = (Element) node; 
				if (element.getTagName().equals("Form")) {
					for (FormInfo formInfo : remainingForms) {
						if (formInfo.getName().equalsIgnoreCase(element.getAttribute("name"))) {							
							items.add(formInfo);
							sortedNames.add(formInfo.getName().toLowerCase());
							if(element.hasAttribute("displayName")){
								// The description is changed on the FormInfo taken from
								// remainingForms, which is the object that later lookups read.
								formInfo.setDescription(element.getAttribute("displayName"));	
							}
							break;
						}
					}					
				} else if (element.getTagName().equals("Category")) {
					String category = element.getAttribute("name");
					items.add(category);
					if (!categories.containsKey(category)) {
						categories.put(category, new ArrayList());
					}					
					parseMenuNodes(element.getChildNodes(), categories.get(category), remainingForms, sortedNames);
				} else if (element.getTagName().equals("Spacer")) {
					// A null entry marks a spacer, so anything reading these lists must allow
					// null.
					items.add(null);
				}
			}
		}
	}
	
	/**
	 * FormInfo sorts by name and a String by itself, ignoring case, so an "Alpha" category comes
	 * before a "beta" form.
	 */
	private void sortByName(List items) {
		Collections.sort(items, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				String aText = a instanceof FormInfo ? ((FormInfo)a).getName() : (String)a;
				String bText = b instanceof FormInfo ? ((FormInfo)b).getName() : (String)b;
				return aText.compareToIgnoreCase(bText);
			}
		});
	}
	
	public List getMenuItems() {
		synchronized (this) {
			return menuItems;
		}
	}
		
	public List getCategory(String category) {
		synchronized (this) {
			return categories.get(category);
		}
	}
	
	/**
	 * An empty category searches the top level. The first FormInfo whose name matches exactly,
	 * case included, gives its non-empty description. An unknown category makes getCategory return
	 * null, so the loop throws and formName comes back unchanged.
	 */
	public static String getDisplayName(String formName, String category){
		try{
			List formMenuItems = StringUtils.isNullOrEmpty(category) ? FormMenu.getInstance().getMenuItems() : FormMenu.getInstance().getCategory(category);
			for (Object item : formMenuItems) {
				if (item instanceof FormInfo) {
					FormInfo info = (FormInfo)item;
					if (info.getName().equals(formName)) {
						formName = StringUtils.isNullOrEmpty(info.getDescription()) ? formName : info.getDescription();
						break;
					}
				}
			}
		
		}catch(Exception ex){			
			Logger.log(LogLevel.Warning, ex, "Error retrieving display name for form " + formName);
		}
		return formName;
	}
	
}
