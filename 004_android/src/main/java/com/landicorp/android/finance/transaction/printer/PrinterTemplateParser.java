/*
 * Turns a print-template XML document, whose root the base parser is given as "Print", into
 * PrinterTemplate trees and named font registrations. Each root child reaches makeConfig. A
 * template element becomes a PrinterTemplate, and its element children go to LogicParser together
 * with printerParser, which maps print tag names such as text, record or feed to item objects. A
 * font-declare element registers fonts in NamedFontManager and yields null. Text-like items get a
 * TextFormat chain built from their attributes by configTextFormat. currentTemplate and flagEng
 * are set while a template is parsed and are read by the append, flush and eng item builders.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicItem;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicParser;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PrinterTemplateParser extends BaseParser {

	public PrinterTemplateParser(InputStream is) {
		super(is, "Print");
	}

	private LogicParser logicParser = new LogicParser();

	public String getName() {
		return getRootAttribute("name");
	}

	@Override
	protected Object makeConfig(Element node) throws ParserException {
		// Root children other than template and font-declare produce null, and font-declare also
		// returns null after registering its fonts.
		String nodeName = node.getNodeName();
		if (nodeName.equals("template")) {
			return makeTemplate(node);
		}
		if (nodeName.equals("font-declare")) {
			makeFontDeclare(node);
		}
		return null;
	}
	
	/**
	 * Template being built; it is set at the start of makeTemplate so append and flush items
	 * created for its children can refer back to it.
	 */
	private PrinterTemplate currentTemplate;

	private PrinterTemplate makeTemplate(Element node) throws ParserException {

		currentTemplate = new PrinterTemplate();
		// A fontName attribute makes the template use a declared named font from fontGroup;
		// otherwise the template's own ascDot, ascScale, hzDot, hzScale and ySpace attributes
		// describe its font.
		if(node.hasAttribute("fontName")) {
			currentTemplate.setFontGroup(getAttribute(node, "fontGroup"));
			currentTemplate.setFontName(node.getAttribute("fontName"));
		}else {
			setFontItemConfig(currentTemplate,node);
		}
		
		// flagEng is only replaced when the attribute is present, so eng items in a template
		// without it use the getter from the last template that had one, or null if none did.
		if(node.hasAttribute("flagEng")) {
			flagEng = LogicValueGetterCreator.create(getAttribute(node, "flagEng"));
		}
		// A template without a name yields null, even though currentTemplate and flagEng have
		// already been updated.
		String name = getAttribute(node, "name");
		if (name == null)
			return null;
		
		currentTemplate.setSheets(getAttribute(node, "sheets"));
		currentTemplate.setMode(getAttribute(node, "mode"));
		currentTemplate.setName(name);

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node childNode = nodes.item(i);
			// Only element children are parsed; text and comment nodes between them are skipped,
			// and children that parse to null are not added.
			if(childNode.getNodeType() == Node.ELEMENT_NODE) {
				LogicItem item = logicParser.parse((Element) nodes.item(i),
						printerParser);
				if(item != null)
					currentTemplate.addChild(item);
			}
		}
		return  currentTemplate;
	}

	/**
	 * Chooses a builder by tag name; unrecognised tags yield null.
	 */
	private LogicParser.UnsupportItemParser printerParser = new LogicParser.UnsupportItemParser() {
		@Override
		public LogicItem parse(Element node) throws ParserException {
			String tagName = node.getTagName();

			return tagName.equals("text")?makeTextItem(node)
					: tagName.equals("textline")?makeTextLineItem(node)
					: tagName.equals("font")?makeFontItem(node)
					: tagName.equals("notNull")?makeNotNullItem(node)
					: tagName.equals("br")?makeBrItem(node)
					: tagName.equals("image")?makeImageItem(node)
					: tagName.equals("feed")?makeFeedItem(node)
					: tagName.equals("eng")?makeEngItem(node)
					: tagName.equals("amount")?makeAmountItem(node)
					: tagName.equals("number")?makeNumberItem(node)
					: tagName.equals("sheet")?makeSheetItem(node)
					: tagName.equals("record")?makeRecordItem(node)
					: tagName.equals("desc")?makeDescItem(node)
					: tagName.equals("append")?makeAppendItem(node)
					: tagName.equals("flush")?makeFlushItem(node)
					: tagName.equals("complex-text")?makeComplexTextItem(node)
					: null;
		}
	};

	private LogicItem makeFontItem(Element node) throws ParserException {
		// With a name attribute the item refers to a declared font by group and name; otherwise
		// the inline attributes are copied just as for a template.
		if(node.hasAttribute("name")) {
			NamedFontItem namedFont = new NamedFontItem();
			namedFont.setFontGroup(getAttribute(node, "group"));
			namedFont.setFontName(node.getAttribute("name"));
			return namedFont;
		}
		FontItem font = new FontItem();
		setFontItemConfig(font, node);
		return font;
	}
	
	/**
	 * Shared by templates and font items; makeTemplate passes its PrinterTemplate here as a
	 * FontItem.
	 */
	private void setFontItemConfig(FontItem font, Element node) {
		font.setAscDotFormat(getAttribute(node, "ascDot"));
		font.setAscScaleFormat(getAttribute(node, "ascScale"));
		font.setHzDotFormat(getAttribute(node, "hzDot"));
		font.setHzScaleFormat(getAttribute(node, "hzScale"));
		font.setYSpace(getAttribute(node, "ySpace"));
	}
	
	private LogicItem makeBrItem(Element node) throws ParserException {
		BreakItem item = new BreakItem();
		return item;
	}

	private LogicItem makeSheetItem(Element node) throws ParserException {
		String sheetName = getAttribute(node, "name");
		// A sheet without a name is rejected at parse time rather than never matching at print
		// time.
		if (sheetName == null)
			throw new ParserException("sheet\u9700\u8981\u6307\u5b9aname\u5c5e\u6027!");

		SheetItem item = new SheetItem();
		item.setSheetName(sheetName);

		return item;
	}

	private LogicItem makeRecordItem(Element node) throws ParserException {
		if (!node.hasAttribute("select"))
			throw new ParserException("record\u9700\u8981\u6307\u5b9aselect\u5c5e\u6027!");
		
		RecordItem item = new RecordItem();

		// table sets the query table and select sets the column list. Every other attribute
		// becomes an equality condition, added in the order the DOM attribute map lists them.
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String condition = attrs.item(i).getNodeName();
			String value = attrs.item(i).getNodeValue();

			if (condition.equals("table")) {
				item.setTable(value);
			} else if (condition.equals("select")) {
				item.setSelection(value);
			} else {
				item.addCondition(condition, value);
			}
		}
		
		return item;
	}

	private LogicItem makeNotNullItem(Element node) throws ParserException {
		NotNullContainer notNullContainer = new NotNullContainer();
		notNullContainer.setTestTarget(getAttribute(node, "test"));
		return notNullContainer;
	}

	private LogicItem makeTextItem(Element node) throws ParserException {

		// Any attribute at all, even just value, selects the formatting subclass; only a bare
		// element gets the plain TextItem.
		TextItem item = !node.hasAttributes()?
		new TextItem():new SimpleFormatTextItem();

		configTextItem(item, node);
		return item;
	}
	
	private LogicItem makeTextLineItem(Element node) throws ParserException {
		TextLineItem item = new TextLineItem();
		
		configTextItem(item, node);
		return item;
	}

	private LogicItem makeAmountItem(Element node) throws ParserException {
		// Same rule as text: any attribute picks SimpleFormatAmountItem.
		TextItem item = !node.hasAttributes()?
		new AmountItem():new SimpleFormatAmountItem();
		
		configTextItem(item, node);
		return item;
	}
	
	private LogicItem makeNumberItem(Element node) throws ParserException {
		NumberItem item = !node.hasAttributes()?
		new NumberItem():new SimpleFormatNumberItem();
		
		configTextItem(item, node);
		return item;
	}

	private LogicItem makeDescItem(Element node) throws ParserException {
		DescItem item = !node.hasAttributes()?
		new DescItem():new SimpleFormatDescItem();
		
		// A default attribute counts as an attribute too, so a desc item with a default is always
		// a SimpleFormatDescItem.
		item.setDefaultValue(getAttribute(node, "default"));
		
		configTextItem(item, node);
		
		return item;
	}

	private void configTextItem(TextItem item, Element node)
			throws ParserException {
		// A value attribute wins over the element's text content: for <text value="A">B</text> the
		// expression is A.
		if (node.hasAttribute("value")) {
			item.setText(node.getAttribute("value"));
		} else {
			item.setText(node.getTextContent());
		}
		// Items that are not a TextFormatChain ignore the len, mask, format and code attributes.
		if(item instanceof TextFormatChain)
			configTextFormat((TextFormatChain)item, node);
	}

	/**
	 * Each insert goes to the innermost end of the chain, and the innermost format runs first, so
	 * insertion order is the reverse of run order. For len, format and mask with maskFirst unset,
	 * the chain is fixed-length, then filling, then mask. At print time the mask is applied first,
	 * then the filling format, and the fixed length is applied last.
	 */
	private void configTextFormat(TextFormatChain item, Element node) {
		String len = getAttribute(node, "len");
		if (len != null) {
			String align = getAttribute(node, "align");
			String padding = getAttribute(node, "padding");
			FixedLengthFormat fixedFormat = new FixedLengthFormat();
			fixedFormat.setFixLength(len);
			fixedFormat.setAlign(align);
			fixedFormat.setPadding(padding);
			item.insertFormat(fixedFormat);
		}

		// maskFirst defaults to true; only the exact string false turns it off.
		boolean maskFirst = !"false".equals(getAttribute(node, "maskFirst"));
		String mask = getAttribute(node, "mask");
		
		MaskFormat maskFormat = null;
		if (mask != null) {
			maskFormat = new MaskFormat();
			maskFormat.setMask(mask);
			if (!maskFirst)
				item.insertFormat(maskFormat);
		}

		String format = getAttribute(node, "format");
		if (format != null) {
			FillingFormat fillingFormat = new FillingFormat();
			fillingFormat.setFormatString(format);
			fillingFormat.setDirection(getAttribute(node, "direction"));
			
			item.insertFormat(fillingFormat);
		}
		// The mask is inserted after the filling format so that it runs before it.
		if (maskFirst && maskFormat != null)
			item.insertFormat(maskFormat);
		
		String code = getAttribute(node, "code");
		if(code != null) {
			TextCodeScaleFormat scaleFormat = new TextCodeScaleFormat();
			scaleFormat.setScaleType(code);
			item.insertFormat(scaleFormat);
		}
	}

	private LogicValueGetter flagEng;

	private LogicItem makeImageItem(Element node) throws ParserException {
		ImageItem item = new ImageItem();
		item.setSource(getAttribute(node, "src"));
		item.setOffset(getAttribute(node, "offset"));
		return item;
	}

	/**
	 * The element text must be a plain integer; Integer.parseInt does not trim, so surrounding
	 * whitespace or a non-number throws NumberFormatException. type="pixel" feeds by pixels, and
	 * anything else feeds by lines.
	 */
	private LogicItem makeFeedItem(Element node) throws ParserException {
		String num = node.getTextContent();
		
		if("pixel".equals(getAttribute(node, "type"))) {
			FeedPixelItem pixelItem = new FeedPixelItem();
			pixelItem.setPixel(Integer.parseInt(num));
			return pixelItem;
		}
		
		FeedLineItem item = new FeedLineItem();
		item.setLine(Integer.parseInt(num));
		return item;
	}
	
	/**
	 * Wraps a text item built from the same element in a FlagItem controlled by flagEng, as it
	 * stands when this tag is parsed.
	 */
	private LogicItem makeEngItem(Element node) throws ParserException {
		FlagItem item = new FlagItem();
		item.setFlag(flagEng);
		item.addChild(makeTextItem(node));
		return item;
	}

	private AppendItem makeAppendItem(Element node) throws ParserException {
		AppendItem item = new AppendItem();
		// The current template is the buffer manager for the named buffer, so append items only
		// make sense inside a template.
		item.setBufferManager(currentTemplate);
		item.setBuffer(getAttribute(node, "buffer"));
		return item;
	}

	private FlushItem makeFlushItem(Element node) throws ParserException {
		// Marks the enclosing template as holding a flush item and ties the item to that template
		// and its named buffer.
		currentTemplate.setHasFlushItem(true);
		
		FlushItem item = new FlushItem();
		item.setTemplate(currentTemplate);
		item.setBuffer(getAttribute(node, "buffer"));
		return item;
	}
	
	/**
	 * Every element child of a font-declare is registered under the declare's group attribute.
	 */
	private void makeFontDeclare(Element node) throws ParserException {
		String group = getAttribute(node, "group");

		NodeList children = node.getChildNodes();
		for(int i = 0; i < children.getLength();i++) {
			Node child = children.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE) {
				makeNamedFont(group, (Element)child);
			}
		}
	}
	
	/**
	 * Starts from a new Printer.Format and sets only the hz and asc settings it finds.
	 * getElementsByTagName searches all descendants, so more than one hz or asc anywhere below the
	 * font throws.
	 */
	private void makeNamedFont(String group, Element node) {
		String name = getAttribute(node, "name");
		
		Printer.Format format = new Printer.Format();
		
		NodeList hzList = node.getElementsByTagName("hz");
		if(hzList.getLength() > 1)
			throw new ParserException("");
		
		if(hzList.getLength() == 1) {
			Element hzElement = (Element)hzList.item(0);
			FontItem.setHzDotFormat(format, getAttribute(hzElement, "dot"));
			FontItem.setHzScaleFormat(format, getAttribute(hzElement, "scale"));
		}
		
		NodeList ascList = node.getElementsByTagName("asc");
		if(ascList.getLength() > 1)
			throw new ParserException("font-decl\u6807\u7b7e\u7f3a\u5c11asc\u5b50\u6807\u7b7e");
		
		if(ascList.getLength() == 1) {
			Element asc = (Element)ascList.item(0);
			FontItem.setAscDotFormat(format, getAttribute(asc, "dot"));
			FontItem.setAscScaleFormat(format, getAttribute(asc, "scale"));
		}
		
		NamedFontManager.getInstance().addFont(group, name, format);
	}

	private LogicItem makeComplexTextItem(Element node) throws ParserException {
		// A complex-text element gets no text here, only a format chain, so one without attributes
		// is rejected.
		if(!node.hasAttributes())
			throw new ParserException("\u65e0\u610f\u4e49\u7684complex-text\u6807\u7b7e");
		
		ComplexTextItem item = new ComplexTextItem();
		configTextFormat(item, node);
		return item;
	}
}
