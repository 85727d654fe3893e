/*
 * Describes a media input: an absolute URI, validated HTTP headers, and optionally a separate
 * audio source. Instances come from the factories of, http and split, and from videoInput; all of
 * them go through the private constructor, which validates and copies the headers.
 */
package club.jalsavex.uilib.ui.media;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** 媒体来源描述；只传递调用方明确提供的 HTTP 请求头 */
public final class MediaSource {
  public final URI uri;
  /** 防御性不可变副本；空表示不附加请求头 */
  public final Map<String,String> headers;
  /** 非空时 uri 是独立视频输入，audio 是独立音频输入 */
  public final MediaSource audio;

  private MediaSource(URI uri,Map<String,String> headers,MediaSource audio) {
    this.uri=Objects.requireNonNull(uri,"uri");
    // The null check runs first, so a null uri fails with NullPointerException and a relative one
    // with IllegalArgumentException.
    if(!uri.isAbsolute()) throw new IllegalArgumentException("媒体来源必须是绝对 URI");
    Map<String,String> copy=new LinkedHashMap<>();
    headers.forEach((key,value)->{
      // Names must consist of HTTP token characters and values may not contain CR or LF, so no
      // header can add extra lines; a null name or value is rejected.
      if(key==null||!key.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")||
         value==null||value.indexOf('\r')>=0||value.indexOf('\n')>=0)
        throw new IllegalArgumentException("无效媒体HTTP请求头");
      copy.put(key,value);
    });
    this.headers=Collections.unmodifiableMap(copy);
    this.audio=audio;
  }

  /** 不附加请求头的来源 */
  public static MediaSource of(URI uri) { return new MediaSource(uri,Collections.emptyMap(),null); }

  /** 仅用于 HTTP(S) 来源 */
  public static MediaSource http(URI uri,Map<String,String> headers) {
    // The scheme comparison ignores case, so HTTPS passes. A URI without a scheme fails here,
    // because getScheme returns null.
    if(!"http".equalsIgnoreCase(uri.getScheme())&&
       !"https".equalsIgnoreCase(uri.getScheme()))
      throw new IllegalArgumentException("请求头仅适用于HTTP媒体来源");
    return new MediaSource(uri,Objects.requireNonNull(headers,"headers"),null);
  }

  /** 组合两个已经存在的独立媒体来源 */
  public static MediaSource split(MediaSource video,MediaSource audio) {
    Objects.requireNonNull(video,"video");Objects.requireNonNull(audio,"audio");
    // Nesting is limited to one level: neither input may already be split.
    if(video.audio!=null||audio.audio!=null)
      throw new IllegalArgumentException("分轨输入不能嵌套");
    // The video's uri and headers are reused, while the audio source keeps its own headers.
    return new MediaSource(video.uri,video.headers,audio);
  }

  /** 返回视频输入本身；带独立音频轨的来源会移除音频引用 */
  public MediaSource videoInput() { return audio==null?this:new MediaSource(uri,headers,null); }

  @Override public String toString() { return uri.toString(); }
}
