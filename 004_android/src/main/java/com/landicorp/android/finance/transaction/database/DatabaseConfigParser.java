/*
 * Parses a "Database" XML document into table, view and statement configurations that
 * DatabaseLoader registers with a DatabaseManager. The root element supplies the database file
 * name and default table name, and each child element reaches makeConfig, which dispatches on the
 * element name and returns null for any other element. A table either lists its fields or, when it
 * lists none, takes every String field declared by its named record class.
 */
package com.landicorp.android.finance.transaction.database;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class DatabaseConfigParser extends BaseParser {
	public DatabaseConfigParser(InputStream is){
		super(is, "Database");
	}
	
	public String getName(){
		return this.getRootAttribute("name");
	}

	public String getDefaultName(){
		return this.getRootAttribute("defaultTable");
	}
	
	private DatabaseTable makeTable(Element node){
		DatabaseTable table = new DatabaseTable();

		String name = this.getAttribute(node, "name");
		// A table element without a name gives null rather than an exception, unlike views and
		// statements.
		if(name == null){
			return null;
		}
		
		DatabaseTable.FieldConfig fieldConfig = table.createFieldConfig();
		
		table.setName(name);
		table.setPrimaryKey(this.getAttribute(node, "primaryKey"));
		String className = this.getAttribute(node, "class");
		table.setObjectRecordClass(className);
		
		// getElementsByTagName matches field elements at any depth below the table, in document
		// order.
		NodeList fields = node.getElementsByTagName("field");
		for(int i = 0; i < fields.getLength(); i++){
			String fieldName = this.makeField((Element)fields.item(i));
			String escape = getAttribute((Element) fields.item(i), "escape");
			if(escape != null){
				fieldConfig.addEscapeField(fieldName, escape);
			}
			fieldConfig.addField(fieldName);
		}
		
		if(fields.getLength() == 0 && className != null){
			Class<?> cls;
			try {
				cls = Class.forName(className);

				// getDeclaredFields includes private and static fields but not inherited ones; a
				// field counts only when its declared type is exactly String, whose
				// Type.toString() is "class java.lang.String".
				for(Field field : cls.getDeclaredFields()){
					if(field.getGenericType().toString().equals("class java.lang.String")){
						table.addField(field.getName());
					}
				}
			} 
			catch (ClassNotFoundException e) {
				// An unknown record class throws ParserException, and DatabaseLoader stops loading.
				throw new ParserException("数据库配置错", e);
			}
		}
		
		return table;
	}

	/**
	 * 生成视图
	 */
	private DatabaseView makeView(Element node){
		// Views and statements need both name and sql; a missing one throws ParserException, which
		// DatabaseLoader rethrows.
		if(!node.hasAttribute("name")){
			throw new ParserException("数据库view配置，缺少name属性!");
		}
		
		if(!node.hasAttribute("sql")){
			throw new ParserException("数据库view配置，缺少sql属性!");
		}
		
		DatabaseView view = new DatabaseView();
		view.setName(getAttribute(node, "name"));
		view.setCreateViewSql(getAttribute(node, "sql"));
		
		return view;
	}


    private DatabaseStatement makeStatement(Element node){
        if(!node.hasAttribute("name")){
            throw new ParserException("数据库statement配置，缺少name属性!");
        }

        if(!node.hasAttribute("sql")){
            throw new ParserException("数据库statement配置，缺少sql属性!");
        }

        DatabaseStatement statement = new DatabaseStatement();
        statement.setName(getAttribute(node, "name"));
        statement.setSql(getAttribute(node, "sql"));

        return statement;
    }
	
	private String makeField(Element node){
		return getAttribute(node, "name");
	}

	@Override
	protected Object makeConfig(Element node) throws ParserException {
		return node.getNodeName().equals("table") ? makeTable(node) :
				node.getNodeName().equals("view") ? makeView(node) :
                     node.getNodeName().equals("statement") ? makeStatement(node) : null;
	}

}
