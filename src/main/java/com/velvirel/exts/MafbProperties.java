/*
 * Reads and writes an INI-style file held in memory as an insertion-ordered map from section names
 * to option maps. The factory loads the file only if it exists, so a new file starts empty. get,
 * set and the listing methods work only on the in-memory maps, and nothing reaches disk until save
 * rewrites the whole file. On save, sections and options keep the order in which they were read
 * from the file or first set.
 */
package com.velvirel.exts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * INI 格式的配置文件：[section] 下为 option=value。
 */
public class MafbProperties {
  private final File file;
  /**
   * Outer keys are section names; LinkedHashMap keeps file and insertion order so that save writes
   * them back in that order.
   */
  private final LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();

  private MafbProperties(File file) {
    this.file = file;
  }

  /**
   * 打开 folder 下的 path 文件，文件存在时读入其内容
   */
  public static MafbProperties createMafbProperties(String folder, String path) throws IOException {
    MafbProperties properties = new MafbProperties(new File(folder, path));
    if (properties.file.exists()) {
      properties.load();
    }
    return properties;
  }

  private void load() throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    try {
      LinkedHashMap<String, String> options = null;
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // Lines are trimmed first, so indented headers and options still match; "[ main ]" names
        // the section "main".
        if (line.startsWith("[") && line.endsWith("]")) {
          // A repeated header reuses the existing section, so its options merge, and a later
          // duplicate key overwrites the earlier value.
          options = section(line.substring(1, line.length() - 1).trim());
        } else if (options != null && line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
          // Only the first '=' splits the line, so "url=a=b" gives the key "url" and the value
          // "a=b".
          int x = line.indexOf('=');
          options.put(line.substring(0, x).trim(), line.substring(x + 1).trim());
        }
      }
    } finally {
      reader.close();
    }
  }

  /**
   * Get-or-create, so set can add a section on first use without a separate existence check.
   */
  private LinkedHashMap<String, String> section(String name) {
    LinkedHashMap<String, String> options = sections.get(name);
    if (options == null) {
      options = new LinkedHashMap<String, String>();
      sections.put(name, options);
    }
    return options;
  }

  public String get(String section, String option) {
    Map<String, String> options = sections.get(section);
    return (options == null) ? null : options.get(option);
  }

  public void set(String section, String option, String value) {
    section(section).put(option, value);
  }

  public boolean hasOption(String section, String option) {
    Map<String, String> options = sections.get(section);
    return options != null && options.containsKey(option);
  }

  public Collection<String> sectionNames() {
    // Returns a view of the map's keys, so it reflects sections added by later set calls.
    return sections.keySet();
  }

  public Collection<String> optionNames(String section) {
    Map<String, String> options = sections.get(section);
    // An unknown section gives an empty set rather than null, so callers can iterate without
    // checking.
    return (options == null) ? new LinkedHashMap<String, String>().keySet() : options.keySet();
  }

  /**
   * 写入文件，目录不存在时创建
   */
  public void save() throws IOException {
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      // If the directories cannot be created, the FileOutputStream below throws
      // FileNotFoundException.
      parent.mkdirs();
    }
    // The file is truncated and rewritten from memory, so comments and blank lines skipped by load
    // are not kept.
    Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
    try {
      for (Map.Entry<String, LinkedHashMap<String, String>> section : sections.entrySet()) {
        writer.write("[" + section.getKey() + "]\n");
        for (Map.Entry<String, String> option : section.getValue().entrySet()) {
          writer.write(option.getKey() + "=" + option.getValue() + "\n");
        }
      }
    } finally {
      writer.close();
    }
  }
}
