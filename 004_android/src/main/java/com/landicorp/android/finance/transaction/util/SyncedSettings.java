/*
 * Key-value settings held in a Properties object, loaded once from an app-private file when the
 * object is built. Setters and removals change only memory; sync() or close() rewrites the whole
 * file, flushes it to storage, and brackets the write with FileSynchronizer mark and sync. Export
 * serializes the entries as a HashMap of strings. Import reads such a map, accepting only the
 * HashMap and String classes, merges it over the current entries and syncs at once.
 */
package com.landicorp.android.finance.transaction.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.SyncFailedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 同步设置存储类<br>
 * 在存储文件缓存key-value键值对，该类在每次同步时将数据刷新到物理介质，以保证值不会发生物理介质上的文件丢失
 * 
 */
@SuppressWarnings("unchecked")
public class SyncedSettings {
	private Properties properties = new Properties();
	private String filepath;
	private Context context;
	private boolean isLoad;
	private boolean isFirstUse;
	
	/**
	 * 构造函数
	 * 
	 * @param context Android应用程序上下文对象
	 * @param filepath 存储文件名
	 */
	public SyncedSettings(Context context, String filepath) {
		this.filepath = filepath;
		this.context = context;
		// Checked before load(), so it is true when the file did not exist at construction; a
		// successful sync() sets it to false later.
		isFirstUse = !context.getFileStreamPath(filepath).exists();
		load();
	}

	/**
	 * 加载数据
	 */
	private void load() {
		if (isLoad == false) {
			FileInputStream is = null;
			try {
				is = context.openFileInput(filepath);
				properties.load(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Set even when reading failed, so a missing or unreadable file leaves the settings
			// empty and is not read again.
			isLoad = true;
		}
	}

	/**
	 * 获取文件名称
	 * 
	 * @return 当前对象管理的文件名
	 */
	public String fileName() {
		return filepath;
	}

	/**
	 * 是否是第一次使用
	 * 
	 * @return 是否是第一次使用（相应的文件是否尚未存在）
	 */
	public boolean isFirstUse() {
		return isFirstUse;
	}

	/**
	 * 判断属性名是否存在
	 * 
	 * @param key 属性名
	 * @return 属性名是否存在
	 */
	public boolean contains(String key) {
		return properties.containsKey(key);
	}

	/**
	 * 设置属性值
	 * 
	 * @param key 键
	 * @param value 值
	 */
	public void setValue(String key, String value) {
		// Changes only memory; nothing reaches the file until sync() or close().
		properties.setProperty(key, value);
	}

	/**
	 * 获取指定属性的值
	 * 
	 * @param key 属性名称
	 * @return 该属性对应的值
	 */
	public String getValue(String key) {
		return properties.getProperty(key);
	}

	/**
	 * 删除指定属性
	 * 
	 * @param key 属性名称
	 */
	public void remove(String key) {
		properties.remove(key);
	}

	/**
	 * 清空配置文件缓存中的所有数据
	 */
	public void clear() {
		properties.clear();
	}

	/**
	 * 导入设置数据.<br>
	 * 注：原设置值将被保留。若有新的值将添加.有相同键的值将会被替换<br>
	 * 
	 * @param data 导入的设置数据
	 * @return 是否导入成功
	 */
	public boolean importSettings(byte[] data) {
		ObjectInputStream is = null;
		ByteArrayInputStream bufferStream = new ByteArrayInputStream(data);
		boolean flag = false;
		try {
			is = new ObjectInputStream(bufferStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String className = desc.getName();
					// Only HashMap and String are allowed to be resolved during deserialization;
					// any other class raises InvalidClassException, which is caught below as an
					// IOException, and import returns false.
					if (!HashMap.class.getName().equals(className) && !String.class.getName().equals(className)) {
						throw new InvalidClassException(className, "unsupported settings data type");
					}
					return super.resolveClass(desc);
				}
			};
			Object obj = is.readObject();

			if (obj instanceof Map) {
				Map<String, String> configMap = (Map<String, String>) obj;

				// Existing keys are overwritten and all other entries are kept. An empty map
				// returns true without rewriting the file, and a non-Map object returns false.
				if (!configMap.isEmpty()) {
					for (Map.Entry<String, String> entry : configMap.entrySet()) {
						properties.put(entry.getKey(), entry.getValue());
					}
					sync();
				}

				flag = true;
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return flag;
	}

	/**
	 * 导出当前配置数据
	 * 
	 * @return 获取成功返回一个包含配置数据的字节数组，否则返回null
	 */
	public byte[] exportSettings() {
		HashMap<String, String> settingsMap = null;
		ObjectOutputStream os = null;
		byte[] settings = null;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

		try {
			os = new ObjectOutputStream(bufferStream);
			settingsMap = new HashMap<String, String>();

			// The cast assumes every key and value is a String, which holds for entries added by
			// setValue and importSettings. The resulting bytes can be read back by importSettings.
			for (Map.Entry<Object, Object> property : properties.entrySet()) {
				settingsMap.put((String) property.getKey(), (String) property.getValue());
			}

			os.writeObject(settingsMap);

			settings = bufferStream.toByteArray();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return settings;
	}

	/**
	 * 同步(flush文件缓存至物理硬盘)
	 */
	public void sync() {
		FileOutputStream os = null;
		try {
			// Opened without append mode, so the file is replaced by the full current contents
			// each time.
			os = context.openFileOutput(filepath, Context.MODE_WORLD_READABLE);
			FileSynchronizer synchronizer = new FileSynchronizer(context.getFileStreamPath(filepath).getAbsolutePath());
			synchronizer.mark();
			properties.store(os, "");
			try {
				// Forces the written data onto the storage device before the synchronizer's
				// end-of-backup call; a failure here is only logged and the sync continues.
				os.getFD().sync();
			} catch (SyncFailedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			synchronizer.sync();
			// Reached only if opening and storing succeeded, so a failed write leaves the
			// first-use flag unchanged.
			isFirstUse = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 关闭
	 */
	public void close() {
		// Only writes the file; the in-memory data stays, and the instance can still be used
		// afterwards.
		sync();
	}
	
	/**
	 * 该设置项是否为空，即该配置文件是否包含有效的设置项
	 */
	public boolean isEmpty() {
		// Reflects the in-memory entries, which may differ from the file until the next sync.
		return properties.isEmpty();
	}
}
