/*
 * Unchecked config error that carries a required location apart from its message; since it extends
 * IllegalArgumentException, callers that catch that type also catch it.
 */
package club.jalsavex.uilib.ui.config;

import java.util.Objects;

/** 配置读取、校验或写回失败；path 为出错位置（"$" 为文档根），消息不含路径。 */
public class ConfigException extends IllegalArgumentException{
    private final String path;

    public ConfigException(final String path, final String message){
        super(message);
        // A null path fails fast here, so path() never returns null.
        this.path = Objects.requireNonNull(path, "path");
    }

    public ConfigException(final String path, final String message, final Throwable cause){
        super(message, cause);
        this.path = Objects.requireNonNull(path, "path");
    }

    public String path(){
        return path;
    }
}
