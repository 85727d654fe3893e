/*
 * Checks whether the lwjgl3ify SDL consumer hookup is usable without loading or initializing the
 * classes involved. resourcesPresent only looks for four class resources. consumerFailure reads
 * class files as raw bytes through member, which walks the constant pool and the field and method
 * tables. It returns a description of the first missing member, or null when all three are
 * present.
 */
package club.jalsavex.uilib.compat.mc1710.lwjgl3ify.sdl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 校验RFB请求、lwjgl3ify实现和仍由org.lwjglx持有的SDL消费接线是否同时可用。 */
public final class SceneNativeInputSupport {
    private SceneNativeInputSupport() {
    }

    static boolean resourcesPresent(ClassLoader loader) {
        return loader.getResource("org/lwjglx/opengl/Display.class") != null
                && loader.getResource("me/eigenraven/lwjgl3ify/api/InputEvents.class") != null
                && loader.getResource("org/lwjgl/sdl/SDL_Event.class") != null
                && loader.getResource("com/gtnewhorizons/retrofuturabootstrap/api/RfbPlugin.class") != null;
    }

    /**
     * The access masks are JVM access-flag sums: 0x0009 is public static and 0x000A is private
     * static, as the messages say. An unreadable resource is reported as a message rather than
     * thrown.
     */
    static String consumerFailure(ClassLoader loader) {
        try {
            if (!member(loader, "org/lwjglx/opengl/Display.class", true,
                    "lwjgl3ify$handleSdlEvent", "()Z", 0x0009)) {
                return "org.lwjglx.opengl.Display 缺少 public static lwjgl3ify$handleSdlEvent()Z";
            }
            if (!member(loader, "org/lwjglx/Lwjgl3ifyEventLoop.class", false,
                    "event", "Lorg/lwjgl/sdl/SDL_Event;", 0x0009)) {
                return "org.lwjglx.Lwjgl3ifyEventLoop 缺少 public static SDL_Event event 消费槽";
            }
            if (!member(loader, "org/lwjglx/Lwjgl3ifyEventLoop.class", true,
                    "internalPumpEvents", "()V", 0x000A)) {
                return "org.lwjglx.Lwjgl3ifyEventLoop 缺少 private static internalPumpEvents()V 消费入口";
            }
            return null;
        } catch (IOException failure) {
            return "无法读取 SDL 消费绑定的 class 资源: " + failure.getMessage();
        }
    }

    // 读取 class 常量池和成员表，不执行 org.lwjglx 初始化，也不依赖 ASM 版本。
    public static boolean member(ClassLoader loader, String path, boolean method,
                          String name, String descriptor, int requiredAccess) throws IOException {
        // Returns false when the resource is absent. A malformed class file or an unknown constant
        // tag throws IOException.
        InputStream resource = loader.getResourceAsStream(path);
        if (resource == null) {
            return false;
        }
        try (DataInputStream input = new DataInputStream(resource)) {
            if (input.readInt() != 0xCAFEBABE) {
                throw new IOException("不是 class 文件: " + path);
            }
            input.readUnsignedShort(); // 次版本
            input.readUnsignedShort(); // 主版本
            // Only UTF8 entries are stored, so later name and descriptor indexes resolve directly
            // into this array. Other slots stay null.
            String[] strings = new String[input.readUnsignedShort()];
            for (int index = 1; index < strings.length; index++) {
                int tag = input.readUnsignedByte();
                switch (tag) {
                    case 1 -> strings[index] = input.readUTF();
                    case 7, 8, 16, 19, 20 -> skip(input, 2);
                    case 3, 4, 9, 10, 11, 12, 17, 18 -> skip(input, 4);
                    // Long and double constants take up two pool slots, so the index moves past
                    // the second one.
                    case 5, 6 -> {
                        skip(input, 8);
                        index++;
                    }
                    // A method handle has one reference-kind byte followed by a two-byte index.
                    case 15 -> skip(input, 3);
                    default -> throw new IOException("未知常量 tag=" + tag + ": " + path);
                }
            }
            // The access flags, this-class index and super-class index come to six bytes, followed
            // by two bytes for each interface.
            skip(input, 6); // access、this、super
            skip(input, input.readUnsignedShort() * 2);

            // For a method lookup, the field table is still walked with a null name, only so that
            // the stream reaches the method table.
            boolean fields = members(input, strings, method ? null : name,
                    descriptor, requiredAccess);
            return method ? members(input, strings, name, descriptor, requiredAccess) : fields;
        }
    }

    /**
     * Reads the whole table, even after a match, so that the stream ends up positioned after it.
     * Each attribute body is skipped using its four-byte length.
     */
    private static boolean members(DataInputStream input, String[] strings, String name,
                            String descriptor, int requiredAccess) throws IOException {
        boolean found = false;
        int count = input.readUnsignedShort();
        for (int index = 0; index < count; index++) {
            int access = input.readUnsignedShort();
            String memberName = strings[input.readUnsignedShort()];
            String memberDescriptor = strings[input.readUnsignedShort()];
            // Access must contain every required bit, so 0x0009 also matches public static final.
            if (name != null && name.equals(memberName) && descriptor.equals(memberDescriptor)
                    && (access & requiredAccess) == requiredAccess) {
                found = true;
            }
            int attributes = input.readUnsignedShort();
            for (int attribute = 0; attribute < attributes; attribute++) {
                input.readUnsignedShort();
                skip(input, input.readInt());
            }
        }
        return found;
    }

    /**
     * skipBytes may return 0 before end of stream. Reading one byte forces progress, and at the
     * true end it throws EOFException.
     */
    private static void skip(DataInputStream input, int bytes) throws IOException {
        while (bytes > 0) {
            int skipped = input.skipBytes(bytes);
            if (skipped == 0) {
                input.readByte();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }
}
