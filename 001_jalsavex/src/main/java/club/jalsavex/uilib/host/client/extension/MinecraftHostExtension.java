/*
 * Declares optional host capabilities that implementations supply through ServiceLoader. Every
 * method has a default that offers nothing: null, false or an empty callback. An implementation
 * therefore overrides only what it provides. MinecraftHostExtensions asks each discovered service
 * in turn for text mapping, matrix capture and GL programs. It uses the first non-null answer and
 * falls back to built-in behaviour when every service returns null.
 */
package club.jalsavex.uilib.host.client.extension;

import club.jalsavex.uilib.host.client.font.compat.OptionalFontHostBridge;
import club.jalsavex.uilib.host.client.font.context.LwjglFontContextCapture;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlProgramProvider;
import club.jalsavex.uilib.host.client.image.ItemStateScope;
import club.jalsavex.uilib.ui.host.minecraft.SceneNativeTextInput;

import java.util.function.IntUnaryOperator;

/**
 * 可选的宿主扩展能力, 通过 ServiceLoader 发现.
 *
 * <p>返回 null 表示该服务不提供对应能力.
 */
public interface MinecraftHostExtension {

    /** 可选的文本码点映射. */
    default IntUnaryOperator textMapping() { return null; }

    /** 资源重载后的回调. */
    default void resourcesReloaded() {}

    /** 可选的字体宿主桥. */
    default OptionalFontHostBridge fontBridge(ClassLoader classLoader, GlApi gl,
            OptionalFontHostBridge.ReplaySink sink, int capacity) {
        // Null means this service has no font bridge; by this interface's contract, null marks the
        // capability as absent.
        return null;
    }

    /** 矩阵状态捕获策略; 返回 null 使用内置策略. */
    default LwjglFontContextCapture.MatrixStateProvider matrices(ClassLoader classLoader, GlApi gl) {
        // Null here makes MinecraftHostExtensions.matrices move on to the next service and finally
        // to LwjglFontContextCapture.compatibility.
        return null;
    }

    /** 可选的 GL 程序适配. */
    default GlProgramProvider programs(ClassLoader classLoader, GlApi gl) { return null; }

    /** 物品状态端口. */
    default ItemStateScope.Port itemPort(ClassLoader classLoader) { return null; }

    /** 捕获物品渲染上下文. */
    default Runnable captureItemContext(ClassLoader classLoader) { return null; }

    /** 是否支持原生输入. */
    default boolean nativeInputSupported(ClassLoader classLoader) { return false; }

    /** 原生输入当前是否可用. */
    default boolean nativeInputAvailable(ClassLoader classLoader) { return false; }

    /** 原生输入端口. */
    default SceneNativeTextInput.Port nativeInput(ClassLoader classLoader) { return null; }
}
