package com.dalverix.commons.config;

import com.dalverix.commons.io.FileUtil;
import com.dalverix.commons.io.StreamUtil;
import com.dalverix.commons.lang.BooleanUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.AbstractHierarchicalFileConfiguration;
import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.UnionCombiner;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

/**
 * 以組態設定檔為設定資料來源
 * 
 * 設定項目說明:
 *   AUTO_CREATE 當設定檔不存在時, 是否自動產生
 *   CONFIG_ENCODING 設定檔的編碼值
 *   XML_DECLARATION 當 type 為 FileConfigSource.TYPE_XML 且自動產生時, xml 的宣告
 *   XML_ROOT_NAME 當 type 為 FileConfigSource.TYPE_XML 且自動產生時, xml 的 root element 名稱
 */
public class FileConfigSource extends ConfigSource {

  /** The type identifier for a properties source */
  public static final int TYPE_PROPERTIES = 1;
  
  /** The type identifier for an XML source */
  public static final int TYPE_XML = 2;
  
  /** The type identifier for tvconfig.xml(database 與 xml 合併設定) source */
  public static final int TYPE_COMBINED = 3;
  
  /**
   * 當設定檔不存在且為 XML 時, XML 宣告
   */
  public static final String XML_DECLARATION = "xml.declaraction";
  
  /**
   * 當設定檔不存在且為 XML 時, XML root element 名稱
   */
  public static final String XML_ROOT_NAME = "xml.root.name";
  
  /**
   * 是否啟用 Advanced XML with XPath
   */
  public static final String ENABLE_XPATH = "xml.xpath";
  
  /**
   * 是否自動產生
   */
  public static final String AUTO_CREATE = "auto.create";
  
  /**
   * 設定檔的編碼值
   */
  public static final String CONFIG_ENCODING = "config.encoding";
  
  /**
   * 預設 XML 宣告
   */
  private static final String _DEFAULT_XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
  
  /**
   * 預設 XML root element 名稱
   */
  private static final String _DEFAULT_XML_ROOT_NAME = "configuration";
  
  /**
   * 組態設定檔名稱
   */
  private String configFile = null;

  /**
   * 組態設定檔種類
   */
  private int configType = 0;

  /**
   * file config 的編碼值
   */
  private String encoding = null;

  /**
   * constructor
   * 
   * @param configFile 設定檔名稱
   * @param sourceType 設定檔種類(TYPE_PROPERTIES, TYPE_XML 或 TYPE_COMBINED)
   * @throws ConfigException
   * @throws IOException
   */
  public FileConfigSource(String configFile, int sourceType) throws ConfigException, IOException {
    // Without properties, auto create is off, so a missing file makes construction fail.
    init(configFile, sourceType, null);
  }

  /**
   * constructor
   * 
   * @param configFile 設定檔名稱
   * @param sourceType 設定檔種類(TYPE_PROPERTIES, TYPE_XML 或 TYPE_COMBINED)
   * @param autoCreate 當設定檔不存在時, 是否自動產生
   * @throws ConfigException
   * @throws IOException
   */
  public FileConfigSource(String configFile, int sourceType, boolean autoCreate) throws ConfigException,
      IOException {
    Properties p = new Properties();
    p.setProperty(AUTO_CREATE, Boolean.toString(autoCreate));
    init(configFile, sourceType, p);
  }
  
  /**
   * constructor
   * 
   * @param configFile 設定檔名稱
   * @param sourceType 設定檔種類(TYPE_PROPERTIES, TYPE_XML 或 TYPE_COMBINED)
   * @param prop Properties
   * @throws ConfigException
   * @throws IOException
   */
  public FileConfigSource(String configFile, int sourceType, Properties prop) throws ConfigException,
      IOException {
    init(configFile, sourceType, prop);
  }
  
  /**
   * Holds the options given at construction; null when none were given, and every reader checks
   * for that.
   */
  private Properties prop = null;

  /**
   * 取得設定檔名稱
   * 
   * @return 設定檔名稱
   */
  public String getConfigFile() {
    return this.configFile;
  }

  /**
   * 取得設定檔種類
   * 
   * @return TYPE_PROPERTIES, TYPE_XML 或 TYPE_COMBINED
   */
  public int getConfigType() {
    return this.configType;
  }

  /**
   * Reloads the configuration source
   */
  public void reload() {
    try {
      // Locks on this source, since the configuration object is replaced below.
      synchronized (this) {
        if (configuration instanceof CombinedConfiguration) {
          // A combined configuration is rebuilt from the file instead of reloaded in place,
          // carrying over the reload check flag and expression engine of the old one.
          CombinedConfiguration rebuilt = createCombinedConfiguration(getConfigUrl(false));
          CombinedConfiguration previous = (CombinedConfiguration) configuration;
          rebuilt.setForceReloadCheck(previous.isForceReloadCheck());
          rebuilt.setExpressionEngine(previous.getExpressionEngine());
          configuration = rebuilt;
        } else {
          refresh((FileConfiguration) this.configuration);
        }
      }
    } catch (Exception exception) {
      // Reload failures are printed only; the previous configuration stays in use.
      exception.printStackTrace();
    }
  }
  
  /**
   * Empties the file configuration and loads its file again, with auto-save held off meanwhile.
   */
  static void refresh(FileConfiguration config) throws ConfigurationException {
    if (config instanceof AbstractFileConfiguration) {
      ((AbstractFileConfiguration) config).refresh();
    } else {
      ((AbstractHierarchicalFileConfiguration) config).refresh();
    }
  }
  
  // ///////////////////////////////////////////////////////////////////////////
  // initialization
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * 初始化並載入組態設定檔
   * 
   * @param configFile 設定檔名稱
   * @param sourceType 設定檔種類(TYPE_PROPERTIES, TYPE_XML 或 TYPE_COMBINED)
   * @param prop 設定項目
   * @throws ConfigException
   * @throws IOException
   */
  private void init(String configFile, int sourceType, Properties prop) throws ConfigException, IOException {
    // Any other type is rejected before any field is set.
    if (sourceType != TYPE_PROPERTIES &&
        sourceType != TYPE_XML && 
        sourceType != TYPE_COMBINED) {
      throw new ConfigException("source type must be one of TYPE_PROPERTIES, " +
          "TYPE_XML, or TYPE_COMBINED.");
    }

    this.configFile = configFile;
    this.configType = sourceType;
    this.prop = prop;
    boolean autoCreate = false;
    if (prop != null) {
      autoCreate = BooleanUtil.booleanValue(prop.getProperty(AUTO_CREATE));
      // An encoding is taken only from the options; if none is given it stays null and the library
      // default applies.
      this.encoding = prop.getProperty(CONFIG_ENCODING, this.encoding);
    }
    // Auto create is only honoured at construction; reload passes false, so a file deleted later
    // makes reload fail.
    loadConfiguration(getConfigUrl(autoCreate));
  }

  /**
   * 由設定檔建立合併的組態設定
   * 
   * @param url 設定檔的 URL
   * @return 合併的組態設定
   * @throws ConfigurationException
   * @throws IOException
   */
  private CombinedConfiguration createCombinedConfiguration(URL url) throws ConfigurationException, IOException {
    DefaultConfigurationBuilder configBuilder = new DefaultConfigurationBuilder();
    ConfigRegistry.initConfigBuilder(configBuilder);
    // The builder is loaded like any file configuration, which also applies the configured
    // encoding.
    loadConfiguration(configBuilder, url);
    CombinedConfiguration cc = configBuilder.getConfiguration(false);
    if (this.prop != null && "true".equals(prop.getProperty(ENABLE_XPATH))) {
      cc.setExpressionEngine(new XPathExpressionEngine());
    }
    // Union combining merges nodes with the same name from all child configurations into one tree.
    cc.setNodeCombiner(new UnionCombiner());
    return cc;
  }

  /**
   * 取得設定檔的 URL
   * 
   * @param autoCreate 當設定檔不存在時, 是否自動產生
   * @return 設定檔的 URL
   * @throws ConfigException
   * @throws IOException
   */
  private URL getConfigUrl(boolean autoCreate) throws ConfigException, IOException {
    // A null URL means the file could not be located, which leads to the creation branch.
    URL url = FileUtil.toUrl(this.configFile);
    if (url == null) {
      if (!autoCreate) {
        throw new ConfigException(this.configFile + " is not found!");
      }
      File file = new File(this.configFile);
      if (this.configType == TYPE_XML ||
          this.configType == TYPE_COMBINED) {
        String xmlDeclaration = _DEFAULT_XML_DECLARATION;
        String xmlRootName = _DEFAULT_XML_ROOT_NAME;
        if (this.prop != null) {
          xmlDeclaration = this.prop.getProperty(XML_DECLARATION, _DEFAULT_XML_DECLARATION);
          xmlRootName = this.prop.getProperty(XML_ROOT_NAME, _DEFAULT_XML_ROOT_NAME);
        }

        // An auto-created XML file holds only the declaration and an empty root element; for
        // example, with defaults the root is "configuration".
        StringBuffer sb = new StringBuffer(xmlDeclaration + StreamUtil.LINE_ENDING);
        sb.append("<" + xmlRootName + ">");
        sb.append(StreamUtil.LINE_ENDING);
        sb.append("</" + xmlRootName + ">");
        // The file is always written as UTF-8, whatever the declaration or configured encoding
        // say.
        FileUtil.write(file, sb.toString().getBytes("UTF-8"));
      } else {
        // A properties file is created empty.
        FileUtil.touch(file);
      }
      url = file.toURL();
    }
    return url;
  }

  /**
   * 載入組態設定檔
   * 
   * @param url 設定檔的 URL
   * @throws ConfigException
   */
  private void loadConfiguration(URL url)
      throws ConfigException {
    try {
      switch (this.configType) {
      case TYPE_PROPERTIES:
        this.configuration = loadConfiguration(new PropertiesConfiguration(), url);
        break;
      case TYPE_XML:
        XMLConfiguration xmlc = new XMLConfiguration();
        if (this.prop != null && "true".equals(this.prop.getProperty(ENABLE_XPATH))) {
          xmlc.setExpressionEngine(new XPathExpressionEngine());
        }
        this.configuration = loadConfiguration(xmlc, url);
        break;
      case TYPE_COMBINED:
        this.configuration = createCombinedConfiguration(url);
        break;
      }
      initConfiguration(this.configuration);
    } catch (Exception exception) {
      throw new ConfigException(exception);
    }
  }
  
  /**
   * 設定設定檔的編碼並載入設定
   */
  private FileConfiguration loadConfiguration(
      FileConfiguration config, URL url) 
      throws ConfigurationException, IOException {
    if (this.encoding != null) {
      config.setEncoding(this.encoding);
    }
    // Over http the content is read from a stream and no URL is stored, so saving back to the
    // source has no location.
    if (url.getProtocol().equals("http")) {
      InputStream is = null;
      try {
        is = url.openStream();
        config.load(is);
      } finally {
        if (is != null) {
          is.close();
        }
      }
    } else {
      // For other protocols the URL is kept so save and file-change reloading can find the file.
      config.setURL(url);
      config.load(url);      
    }
    return config;
  }
  
  /**
   * XPath is switched on only for hierarchical configurations and only when the option is the
   * exact string "true".
   */
  void initConfiguration(Configuration c) {
    if (c instanceof HierarchicalConfiguration &&
        this.prop != null && "true".equals(this.prop.getProperty(ENABLE_XPATH))) {
      HierarchicalConfiguration hc = (HierarchicalConfiguration) c;
      hc.setExpressionEngine(new XPathExpressionEngine());
    }
  }
}
