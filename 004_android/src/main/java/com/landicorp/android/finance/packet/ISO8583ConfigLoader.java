/*
 * Builds an ISO8583Config from an XML file opened through FileOpenHelper. The root compress
 * attribute is read first to pick the native config's mode, and then the parser is drained item by
 * item. Field items become request layouts, optional response layouts and padding, and name items
 * set the application and area. The finished config is returned only when both names were found.
 */
package com.landicorp.android.finance.packet;

import android.content.Context;

import com.landicorp.android.finance.packet.ISO8583ConfigParser.ApplicationName;
import com.landicorp.android.finance.packet.ISO8583ConfigParser.AreaName;
import com.landicorp.android.finance.packet.ISO8583ConfigParser.FieldConfig;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.InputStream;

public class ISO8583ConfigLoader {

	/**
	 * Passes a null basePath on to the full overload.
	 */
	public ISO8583Config load(Context context, String filename,
			FileOpenHelper fileOpenHelper) {
		return load(context, null, filename, fileOpenHelper);
	}

	public ISO8583Config load(Context context, String basePath, String filename,
			FileOpenHelper fileOpenHelper) {
		InputStream inputStream = fileOpenHelper.openRelativeInputFile(
				basePath, filename);
		ISO8583ConfigParser parser = new ISO8583ConfigParser(inputStream);
		// Only the exact string "false" turns compression off; any other value, or null, leaves it
		// on.
		boolean isBinary = !"false".equals(parser.getRootAttribute("compress"));
		ISO8583Config config = new ISO8583Config(isBinary);

		// Items that match none of the three checked types are skipped, such as the null that is
		// returned for version tags.
		while (!parser.isEnd()) {
			Object item = parser.nextConfig();
			if (item instanceof FieldConfig) {
				FieldConfig fieldConfig = (FieldConfig) item;
				config.addFieldConfig(fieldConfig.getId(), fieldConfig
						.getRequestTypeInfo().getLengthType(), fieldConfig
						.getRequestTypeInfo().getLen(), fieldConfig
						.getRequestTypeInfo().isAlignRight(), fieldConfig
						.getRequestTypeInfo().isVarType(), fieldConfig
						.getRequestTypeInfo().isLongVar());
				if (fieldConfig.hasResponseType()) {
					config.addResponseFieldConfig(fieldConfig.getId(),
							fieldConfig.getResponseTypeInfo().getLengthType(),
							fieldConfig.getResponseTypeInfo().getLen(),
							fieldConfig.getResponseTypeInfo().isAlignRight(),
							fieldConfig.getResponseTypeInfo().isVarType(),
							fieldConfig.getResponseTypeInfo().isLongVar());
				}
				if (fieldConfig.hasPadding()) {
					config.setPadding(fieldConfig.getId(),
							fieldConfig.getPadding());
				}
			} else if (item instanceof ApplicationName) {
				ApplicationName applicationName = (ApplicationName) item;
				// A later application tag replaces an earlier one, and area tags behave the same
				// way.
				config.setApplicationName(applicationName.get());
			} else if (item instanceof AreaName) {
				AreaName areaName = (AreaName) item;
				config.setAreaName(areaName.get());
			}
		}
		// Checked after the loop, so both tags may appear anywhere in the file.
		if (config.getApplicationName() == null
				|| config.getAreaName() == null) {
			throw new ParserException("Packet需要写明application和area!");
		}
		return config;
	}
}
