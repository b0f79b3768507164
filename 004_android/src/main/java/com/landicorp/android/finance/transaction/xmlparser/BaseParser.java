package com.landicorp.android.finance.transaction.xmlparser;

import com.landicorp.android.finance.transaction.exception.ParserException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML配置解析器基类<br>
 * Walks the element children of the root one at a time: nextConfig hands each to makeConfig and
 * returns what it makes, which may be null for a tag the subclass ignores.
 */
public abstract class BaseParser {
	private Element root;
	private NodeList children;
	private int next;

	/**
	 * @param rootName the tag the document's root must have
	 * @throws ParserException when the stream is null, cannot be parsed or has another root
	 */
	public BaseParser(InputStream is, String rootName) {
		if (is == null) {
			throw new ParserException("配置文件不存在[" + rootName + "]");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(is).getDocumentElement();
		} catch (Exception e) {
			throw new ParserException("配置文件解析错误[" + rootName + "]", e);
		}
		if (!root.getTagName().equals(rootName)) {
			throw new ParserException("配置文件根标签应为" + rootName + "，而实际为" + root.getTagName());
		}
		init();
	}

	/**
	 * Parses an element already read from another document.
	 */
	public BaseParser(Element root) {
		this.root = root;
		init();
	}

	private void init() {
		children = root.getChildNodes();
		skipToElement();
	}

	private void skipToElement() {
		while (next < children.getLength() && children.item(next).getNodeType() != Node.ELEMENT_NODE) {
			next++;
		}
	}

	public boolean isEnd() {
		return next >= children.getLength();
	}

	/**
	 * @return the config made from the next element child, or null when there is none
	 */
	public Object nextConfig() throws ParserException {
		if (isEnd()) {
			return null;
		}
		Element node = (Element) children.item(next++);
		skipToElement();
		return makeConfig(node);
	}

	protected abstract Object makeConfig(Element node) throws ParserException;

	/**
	 * @return the attribute's value, or null when the element does not have it
	 */
	protected String getAttribute(Element node, String name) {
		return node.hasAttribute(name) ? node.getAttribute(name) : null;
	}

	/**
	 * @throws ParserException when the attribute is missing or not a whole number
	 */
	protected int getIntegerAttribute(Element node, String name) throws ParserException {
		String value = getAttribute(node, name);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ParserException(node.getTagName() + "标签的" + name + "属性应为数字[" + value + "]");
		}
	}

	protected String getRootAttribute(String name) {
		return getAttribute(root, name);
	}

	/**
	 * @return every attribute of the root element by name
	 */
	public Map<String, String> getAttributes() {
		Map<String, String> attrs = new HashMap<String, String>();
		NamedNodeMap map = root.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attrs;
	}
}
