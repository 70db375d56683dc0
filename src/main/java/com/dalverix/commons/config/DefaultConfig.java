package com.dalverix.commons.config;

import com.dalverix.commons.io.FileUtil;
import com.dalverix.commons.io.StreamUtil;
import com.dalverix.commons.lang.CharUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.configuration.reloading.InvariantReloadingStrategy;
import org.apache.commons.configuration.reloading.ReloadingStrategy;

/**
 * 可自動重新載入及儲存組態設定檔物件
 */
public class DefaultConfig extends Config {

  /**
   * Constructor
   */
  DefaultConfig(ConfigSource configSource) {
    super(configSource);
  }
  
  /**
   * Constructor
   */
  DefaultConfig(ConfigSource configSource, Configuration configuration) {
    // The configuration is assigned before initConfiguration so the source can apply its XPath
    // setting to this exact object rather than to one of its own.
    super(configSource);
    this.config = configuration;
    if (configSource instanceof FileConfigSource) {
      ((FileConfigSource) configSource).initConfiguration(this.config);
    }
  }
  
  /**
   * 設定是否自動重新載入, 若設為自動重新載入, 設定檔內容變動時程式會自動取得最新值
   */
  public void setAutoReload(boolean autoReload) {
    // Every method here casts config to FileConfiguration, so this class only works when the
    // source produced a file-backed configuration; otherwise a ClassCastException is thrown.
    FileConfiguration fileConfig = (FileConfiguration) this.config;
    ReloadingStrategy reloadingStrategy = fileConfig.getReloadingStrategy();
    if (autoReload) {
      // 原先為不自動重新載入
      if (reloadingStrategy == null || reloadingStrategy instanceof InvariantReloadingStrategy) {
        if (reloadingStrategy != null) {
          // Detaches the old strategy from the configuration before it is replaced.
          reloadingStrategy.setConfiguration(null);
        }
        fileConfig.setReloadingStrategy(new FileChangedReloadingStrategy());
      }
    } else {
      // Assumes a strategy is already present; a null strategy here throws NullPointerException.
      reloadingStrategy.setConfiguration(null);
      fileConfig.setReloadingStrategy(new InvariantReloadingStrategy());
    }
  }
  
  /**
   * 是否自動重新載入
   */
  public boolean isAutoReload() {
    FileConfiguration fileConfig = (FileConfiguration) this.config;
    ReloadingStrategy reloadingStrategy = fileConfig.getReloadingStrategy();
    // A null strategy counts as auto reload on, because only the invariant strategy reports false.
    return !(reloadingStrategy instanceof InvariantReloadingStrategy);
  }
  
  /**
   * 設定檔內容變動時, 執行新增/修改/移除設定後, 是否自動儲存至設定檔
   */
  public void setAutoSave(boolean autoSave) {
    ((FileConfiguration) this.config).setAutoSave(autoSave);
  }

  /**
   * 是否自動儲存
   */
  public boolean isAutoSave() {
    return ((FileConfiguration) this.config).isAutoSave();
  }
  
  /**
   * 儲存組態設定至設定檔(若沒設定 AutoSave, 執行新增/修改/移除設定後, 可呼叫此 method 儲存至設定檔)
   * 
   * @throws ConfigException
   */
  public void save() throws ConfigException {
    try {
      FileConfiguration fileConfig = (FileConfiguration) this.config;
      fileConfig.save();
    } catch (Exception exception) {
      throw new ConfigException(exception);
    }
  }
  
  /**
   * 儲存組態設定至設定檔(若沒設定 AutoSave, 執行新增/修改/移除設定後, 可呼叫此 method 儲存至設定檔)
   * 
   * @param saveNative 是否將含有中文的 Unicode 編碼轉回中文
   * @throws ConfigException
   */
  public void save(boolean saveNative) throws ConfigException {
    FileConfiguration fileConfig = (FileConfiguration) this.config;
    // Writes back to the file the configuration was loaded from, using the configuration's own
    // encoding.
    save(fileConfig.getFile(), saveNative);
  }
  
  /**
   * 儲存組態設定至設定檔(若沒設定 AutoSave, 執行新增/修改/移除設定後, 可呼叫此 method 儲存至設定檔)
   * 
   * @param file 要存成的檔案
   * @param saveNative 是否將含有中文的 Unicode 編碼轉回中文
   * @throws ConfigException
   */
  public void save(File file, boolean saveNative) throws ConfigException {
    FileOutputStream fos = null;
    try {
      FileConfiguration fileConfig = (FileConfiguration) this.config;
      // The stream is opened here and closed in finally, even when saving fails.
      fos = new FileOutputStream(file);
      save(fos, fileConfig.getEncoding(), saveNative);
    } catch (Exception exception) {
      throw new ConfigException(exception);
    } finally {
      StreamUtil.close(fos);
    }
  }
  
  /**
   * 儲存組態設定至設定檔(若沒設定 AutoSave, 執行新增/修改/移除設定後, 可呼叫此 method 儲存至設定檔)
   * 
   * @param output 要存成的 output stream
   * @param saveNative 是否將含有中文的 Unicode 編碼轉回中文
   * @throws ConfigException
   */
  public void save(OutputStream output, boolean saveNative) throws ConfigException {
    try {
      FileConfiguration fileConfig = (FileConfiguration) this.config;
      save(output, fileConfig.getEncoding(), saveNative);
    } catch (Exception exception) {
      throw new ConfigException(exception);
    }
  }
  	
  /**
   * 儲存組態設定至設定檔(若沒設定 AutoSave, 執行新增/修改/移除設定後, 可呼叫此 method 儲存至設定檔)
   * 
   * @param output 要存成的 output stream
   * @param encoding 要存成的編碼
   * @param saveNative 是否將含有中文的 Unicode 編碼轉回中文
   * @throws ConfigException
   */
  public void save(OutputStream output, String encoding, boolean saveNative) throws ConfigException {
    try {
      FileConfiguration fileConfig = (FileConfiguration) this.config;
      if (saveNative) {
        // Native mode renders the whole configuration into memory first, then rewrites Unicode
        // escapes to real characters before writing; with no encoding the library writes the
        // platform's default, so that is the one used here.
        if (encoding == null) {
          encoding = Charset.defaultCharset().name();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        fileConfig.save(baos, encoding);
        // Decoding and re-encoding use the same encoding, so only the escape sequences change, not
        // the byte layout of plain text.
        String text = baos.toString(encoding);
        text = CharUtil.unicodeToStr(text);
        // A character that the encoding can't write keeps its escape rather than turning into '?'.
        text = CharUtil.escapeUnencodable(text, encoding);
        StreamUtil.write(text.getBytes(encoding), output);
      } else {
        fileConfig.save(output, encoding);
      }
    } catch (Exception exception) {
      throw new ConfigException(exception);
    }
  }
  
  /**
   * 儲存組態設定至設定檔(若沒設定 AutoSave, 執行新增/修改/移除設定後, 可呼叫此 method 儲存至設定檔)
   * 
   * @param url 要存成的 URL
   * @param saveNative 是否將含有中文的 Unicode 編碼轉回中文
   * @throws ConfigException
   */
  public void save(URL url, boolean saveNative) throws ConfigException {
    try {
      save(FileUtil.toFile(url), saveNative);
    } catch (Exception exception) {
      throw new ConfigException(exception);
    }
  }

  /**
   * 儲存組態設定至設定檔(若沒設定 AutoSave, 執行新增/修改/移除設定後, 可呼叫此 method 儲存至設定檔)
   * 
   * @param output 要存成的 Writer
   * @param saveNative 是否將含有中文的 Unicode 編碼轉回中文
   * @throws ConfigException
   */
  public void save(Writer output, boolean saveNative) throws ConfigException {
    try {
      FileConfiguration fileConfig = (FileConfiguration) this.config;
      if (saveNative) {
        // Even though the target is a Writer, the text is rendered through UTF-8 bytes, which hold
        // every character, so escapes can be converted the same way as in the stream case.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        fileConfig.save(baos, "UTF-8");
        String text = baos.toString("UTF-8");
        text = CharUtil.unicodeToStr(text);
        StreamUtil.write(text, output);
      } else {
        // Without native mode the library writes straight to the Writer and the configuration's
        // encoding is not involved.
        fileConfig.save(output);
      }
    } catch (Exception exception) {
      throw new ConfigException(exception);
    }
  }
}
