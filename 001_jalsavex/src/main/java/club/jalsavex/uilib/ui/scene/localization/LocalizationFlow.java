/*
 * Loads a language's translations from each resource in order, merges them into one snapshot and
 * publishes it through an inner mutable source. All public methods lock the flow, so selections,
 * reloads and reads do not interleave. A failed load leaves the current snapshot in place.
 */
package club.jalsavex.uilib.ui.scene.localization;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

/** 按语言标识依次读取 properties 资料的语言源，后面的资源覆盖前面的同名键 */
public final class LocalizationFlow implements LocalizationSource, AutoCloseable {
  private final Locale formatLocale;
  private final LocalizationResource[] resources;
  private final MutableLocalizationSource source;

  /**
   * 初始语言在构造时立即读取
   */
  public LocalizationFlow(String language, Locale formatLocale, LocalizationResource... resources)
      throws IOException {
    this.formatLocale = Objects.requireNonNull(formatLocale, "formatLocale");
    this.resources = Objects.requireNonNull(resources, "resources").clone();
    for (LocalizationResource resource : this.resources) {
      Objects.requireNonNull(resource, "resource");
    }
    source = new MutableLocalizationSource(load(language));
  }

  @Override
  public synchronized LocalizationSnapshot current() {
    return source.current();
  }

  @Override
  public synchronized Subscription subscribe(
      Consumer<LocalizationSnapshot> listener) {
    return source.subscribe(listener);
  }

  /**
   * 读取成功后才替换当前语言，不暴露读取中的中间状态
   */
  public synchronized void select(String language) throws IOException {
    // Throws IllegalStateException on a closed source before any resource is read.
    source.current();
    source.publish(load(language));
  }

  /**
   * 重新读取当前语言资料
   */
  public synchronized void reload() throws IOException {
    select(source.current().language());
  }

  private LocalizationSnapshot load(String language) throws IOException {
    String requestedLanguage = LocalizationResource.requireLanguage(language);
    Map<String, String> translations = new HashMap<>();
    for (int resourceIndex = 0; resourceIndex < resources.length; resourceIndex++) {
      LocalizationResource resource = resources[resourceIndex];
      Properties properties = new Properties();
      // Input is read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
      // assumes. A null stream throws NullPointerException, which the catch below does not wrap.
      try (Reader reader = new InputStreamReader(
          Objects.requireNonNull(resource.open(requestedLanguage), "resource input"),
          StandardCharsets.UTF_8)) {
        properties.load(reader);
        for (String key : properties.stringPropertyNames()) {
          // Later resources overwrite earlier ones. If resources[0] and resources[1] both define a
          // key, the value from resources[1] is kept.
          translations.put(LocalizationSnapshot.requireKey(key), properties.getProperty(key));
        }
      } catch (IOException | IllegalArgumentException failure) {
        throw new IOException("语言资料加载失败: " + requestedLanguage + ".properties，resource["
            + resourceIndex + "]=" + resource, failure);
      }
    }
    return new LocalizationSnapshot(requestedLanguage, translations, formatLocale);
  }

  @Override
  public synchronized void close() {
    source.close();
  }
}
