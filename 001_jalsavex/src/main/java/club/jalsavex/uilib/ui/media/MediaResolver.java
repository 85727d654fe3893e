/*
 * Contract for turning a page address into an openable MediaSource. supports filters addresses,
 * and resolve takes a Request plus a cancellation token and returns a Result with metadata and the
 * selectable parts and qualities. Request, Option and Result are immutable carriers that check or
 * normalize their fields at construction.
 */
package club.jalsavex.uilib.ui.media;

import club.jalsavex.uilib.ui.media.spi.MediaCancellation;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 将普通网页地址解析为可直接打开的媒体来源
 *
 * 实现接受调用方传入的取消令牌
 */
public interface MediaResolver {
  boolean supports(String address);

  /**
   * May throw any exception; work is tied to the caller's cancellation token.
   */
  Result resolve(Request request,MediaCancellation cancellation) throws Exception;

  /** 请求的媒体项与画质；空值表示使用实现默认选择 */
  final class Request {
    public final String address,part,quality;

    public Request(String address,String part,String quality) {
      this.address=Objects.requireNonNull(address,"address");
      // A null part or quality is normalized to the empty string, so these fields are never null.
      this.part=part==null?"":part;
      this.quality=quality==null?"":quality;
    }
  }

  /** 界面使用的稳定值和展示文本 */
  final class Option {
    public final String id,label;

    public Option(String id,String label) {
      this.id=Objects.requireNonNull(id,"id");
      this.label=Objects.requireNonNull(label,"label");
    }
  }

  final class Result {
    public final MediaSource source;
    public final URI canonical,poster;
    public final String title,author,part,quality,message;
    public final boolean live;
    public final List<Option> parts,qualities;

    public Result(MediaSource source,URI canonical,String title,String author,
                  URI poster,boolean live,List<Option> parts,List<Option> qualities,
                  String part,String quality,String message) {
      // source and poster accept null; every other reference argument throws NullPointerException
      // when null, and parts and qualities do so through the list copy.
      this.source=source;
      this.canonical=Objects.requireNonNull(canonical,"canonical");
      this.title=Objects.requireNonNull(title,"title");
      this.author=Objects.requireNonNull(author,"author");
      this.poster=poster;
      this.live=live;
      // Lists are copied before wrapping, so later changes to the caller's lists do not show
      // through.
      this.parts=Collections.unmodifiableList(new ArrayList<>(parts));
      this.qualities=Collections.unmodifiableList(new ArrayList<>(qualities));
      this.part=Objects.requireNonNull(part,"part");
      this.quality=Objects.requireNonNull(quality,"quality");
      this.message=Objects.requireNonNull(message,"message");
    }
  }
}
