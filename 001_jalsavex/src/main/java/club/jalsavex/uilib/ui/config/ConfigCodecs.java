/*
 * Builds codecs for scalars, nullable values, lists, string-keyed maps and objects made of named
 * fields, where each composite hands every element or field to an inner codec. Reading walks a
 * wire tree of Map, List and scalar values, checks types and ends with a snapshot, so list and map
 * results come back as unmodifiable copies. Failures become ConfigException with a dotted and
 * bracketed path built by child, and composite snapshots re-root inner error paths under the index
 * or key.
 */
package club.jalsavex.uilib.ui.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public final class ConfigCodecs {
    private ConfigCodecs() {}

    /**
     * Read only type-checks with isInstance, so a null wire value is rejected; write and snapshot
     * reject null and return the same instance cast to the type.
     */
    private static <T> ConfigCodec<T> scalar(Class<T> type) {
        return new ConfigCodec<T>() {
            @Override public T read(Object wire,String path){if(!type.isInstance(wire))throw new ConfigException(path,"需要 "+type.getSimpleName());return type.cast(wire);}
            @Override public Object write(T value){return snapshot(value);} @Override public T snapshot(T value){return type.cast(Objects.requireNonNull(value,"value"));}
        };
    }
    public static final ConfigCodec<Boolean> BOOLEAN = scalar(Boolean.class);
    public static final ConfigCodec<String> STRING = scalar(String.class);

    /**
     * Accepts integral Number types only; the value goes through its decimal text so intValueExact
     * can flag overflow, e.g. a Long 3000000000 fails while a Long 5 gives 5. Float, Double and
     * BigDecimal are refused even when whole.
     */
    public static final ConfigCodec<Integer> INTEGER = new ConfigCodec<Integer>() { @Override public Integer read(Object wire,String path){if(!(wire instanceof Number)||wire instanceof Float||wire instanceof Double||wire instanceof BigDecimal)throw new ConfigException(path,"需要整数");try{return new BigDecimal(wire.toString()).intValueExact();}catch(ArithmeticException e){throw new ConfigException(path,"整数超出 Integer 范围",e);}} @Override public Object write(Integer value){return snapshot(value);} @Override public Integer snapshot(Integer value){return Objects.requireNonNull(value,"value");} };

    /**
     * Any Number passes if finite as a double; the zero test catches underflow, so a BigDecimal of
     * 1E-400 whose doubleValue is 0.0 but whose signum is 1 is rejected, while a real zero is
     * kept.
     */
    public static final ConfigCodec<Double> DOUBLE = new ConfigCodec<Double>() { @Override public Double read(Object wire,String path){if(!(wire instanceof Number))throw new ConfigException(path,"需要数值");double v=((Number)wire).doubleValue();if(!Double.isFinite(v)||v==0D&&new BigDecimal(wire.toString()).signum()!=0)throw new ConfigException(path,"浮点数必须有限且在 Double 范围内");return v;} @Override public Object write(Double value){return snapshot(value);} @Override public Double snapshot(Double value){Objects.requireNonNull(value,"value");if(!Double.isFinite(value))throw new IllegalArgumentException("浮点数必须有限");return value;} };

    /**
     * Null goes straight through read, write and snapshot without reaching the inner codec, and a
     * null value has no comments.
     */
    public static <T> ConfigCodec<T> nullable(ConfigCodec<T>c){Objects.requireNonNull(c,"codec");return new ConfigCodec<T>(){@Override public Map<String,String>comments(T v){return v==null?Collections.emptyMap():c.comments(v);}
        @Override public T read(Object w,String p){return w==null?null:c.read(w,p);}@Override public Object write(T v){return v==null?null:c.write(v);}@Override public T snapshot(T v){return v==null?null:c.snapshot(v);}};}
    /**
     * Comments of element i are keyed under [i], so a name comment on element 0 becomes [0].name.
     */
    public static <T> ConfigCodec<List<T>> listOf(ConfigCodec<T>c){Objects.requireNonNull(c,"codec");return new ConfigCodec<List<T>>(){@Override public Map<String,String>comments(List<T>v){Map<String,String>out=new LinkedHashMap<>();for(int i=0;i<v.size();i++)for(Map.Entry<String,String>e:c.comments(v.get(i)).entrySet())out.put(child("["+i+"]",e.getKey()),e.getValue());return Collections.unmodifiableMap(out);}
        // Each element is read at path[i], then the whole list goes through snapshot to come back
        // unmodifiable.
        @Override public List<T> read(Object wire,String path){if(!(wire instanceof List))throw new ConfigException(path,"需要列表");List<?>in=(List<?>)wire;List<T>out=new ArrayList<>();for(int i=0;i<in.size();i++)out.add(c.read(in.get(i),path+"["+i+"]"));return snapshot(out);}
        @Override public Object write(List<T>v){List<Object>out=new ArrayList<>();for(T x:v)out.add(c.write(x));return Collections.unmodifiableList(out);}
        // Paths here are relative to the list: an inner ConfigException at name on element 2 is
        // rethrown at [2].name, and any other runtime failure is wrapped at [2].
        @Override public List<T> snapshot(List<T>v){List<T>out=new ArrayList<>();for(T x:Objects.requireNonNull(v,"value")){String p="["+out.size()+"]";try{out.add(c.snapshot(x));}catch(ConfigException e){throw new ConfigException(child(p,e.path()),e.getMessage(),e);}catch(RuntimeException e){throw new ConfigException(p,e.getMessage(),e);}}return Collections.unmodifiableList(out);}};}
    public static final ConfigCodec<List<String>> STRING_LIST = listOf(STRING);

    public static <T> ConfigCodec<Map<String,T>> mapOf(ConfigCodec<T>c){Objects.requireNonNull(c,"codec");return new ConfigCodec<Map<String,T>>(){@Override public Map<String,String>comments(Map<String,T>v){Map<String,String>out=new LinkedHashMap<>();for(Map.Entry<String,T>e:v.entrySet())for(Map.Entry<String,String>x:c.comments(e.getValue()).entrySet())out.put(child(e.getKey(),x.getKey()),x.getValue());return Collections.unmodifiableMap(out);}
        // Non-string keys fail at the map's own path; values are read at child(path, key), e.g.
        // servers.a, and entry order is kept by LinkedHashMap.
        @Override public Map<String,T> read(Object wire,String path){if(!(wire instanceof Map))throw new ConfigException(path,"需要映射");Map<String,T>out=new LinkedHashMap<>();for(Map.Entry<?,?>e:((Map<?,?>)wire).entrySet()){if(!(e.getKey()instanceof String))throw new ConfigException(path,"映射键必须是 string");String key=(String)e.getKey();out.put(key,c.read(e.getValue(),child(path,key)));}return snapshot(out);}
        @Override public Object write(Map<String,T>v){Map<String,Object>out=new LinkedHashMap<>();for(Map.Entry<String,T>e:v.entrySet())out.put(e.getKey(),c.write(e.getValue()));return Collections.unmodifiableMap(out);}
        // Null keys are rejected, and inner errors are re-rooted under the key just as list
        // snapshots use the index.
        @Override public Map<String,T> snapshot(Map<String,T>v){Map<String,T>out=new LinkedHashMap<>();for(Map.Entry<String,T>e:Objects.requireNonNull(v,"value").entrySet()){String k=Objects.requireNonNull(e.getKey(),"map key");try{out.put(k,c.snapshot(e.getValue()));}catch(ConfigException ex){throw new ConfigException(child(k,ex.path()),ex.getMessage(),ex);}catch(RuntimeException ex){throw new ConfigException(k,ex.getMessage(),ex);}}return Collections.unmodifiableMap(out);}};}

    /**
     * Skips an empty side and attaches bracketed indexes without a dot: child("a","b") is a.b,
     * child("a","[1]") is a[1], child("","x") is x.
     */
    static String child(String parent, String name) {
        if (parent.isEmpty()) return name;if (name.isEmpty()) return parent;return parent + (name.startsWith("[") ? "" : ".") + name;
    }

    public static <T> ObjectBuilder<T> object() { return new ObjectBuilder<>(); }

    /**
     * Collects fields and comments in declaration order until build turns them into an object
     * codec.
     */
    public static final class ObjectBuilder<T> {
        private final Map<String,Field<T,?>> fields=new LinkedHashMap<>();private final Map<String,String> comments=new LinkedHashMap<>();
        public <V> ObjectBuilder<T> field(String name,ConfigCodec<V>codec,V def,Function<? super T,? extends V>getter,String comment){field(name,codec,def,getter);comments.put(name,Objects.requireNonNull(comment,"comment"));return this;}
        public <V> ObjectBuilder<T> field(String name, ConfigCodec<V> c, V def, Function<? super T,? extends V> get) { return field(name,c,def,get,v->true); }

        /**
         * Without a validator every value passes; the default is checked as soon as the Field is
         * created, so a bad default fails here.
         */
        public <V> ObjectBuilder<T> field(String name, ConfigCodec<V> c, V def, Function<? super T,? extends V> get, Predicate<? super V> valid) { return add(name,new Field<>(c,def,get,valid,false)); }
        /**
         * No default is kept, so reading fails when the key is absent.
         */
        public <V> ObjectBuilder<T> requiredField(String name,ConfigCodec<V>c,Function<? super T,? extends V>get){return add(name,new Field<>(c,null,get,v->true,true));}
        /**
         * Names may not be empty, repeat or contain a dot, since child uses the dot to separate
         * path segments.
         */
        private ObjectBuilder<T> add(String name,Field<T,?>field){if(name==null||name.isEmpty()||name.indexOf('.')>=0||fields.containsKey(name))throw new IllegalArgumentException("非法或重复对象字段: "+name);fields.put(name,field);return this;}

        public ConfigCodec<T> build(Function<Map<String,Object>,T> factory) {
            Objects.requireNonNull(factory, "factory");
            // The field map is copied so later builder calls leave the built codec unchanged, and
            // each field codec's static comments are merged in under the field name.
            Map<String,Field<T,?>> fixed=Collections.unmodifiableMap(new LinkedHashMap<>(fields)); Map<String,String> localComments=new LinkedHashMap<>(comments); for(Map.Entry<String,Field<T,?>> e:fixed.entrySet()) for(Map.Entry<String,String> c:e.getValue().codec.comments().entrySet()) localComments.put(child(e.getKey(),c.getKey()),c.getValue()); final Map<String,String>frozenComments=Collections.unmodifiableMap(localComments);
            return new ConfigCodec<T>() {
                @Override public Map<String,String>comments(){return frozenComments;}
                // Comments derived from current field values are added after the static ones and
                // replace any entry at the same path.
                @Override public Map<String,String> comments(T value) { Map<String,String> out=new LinkedHashMap<>(frozenComments); for(Map.Entry<String,Field<T,?>> e:fixed.entrySet()) for(Map.Entry<String,String> c:e.getValue().comments(value).entrySet()) out.put(child(e.getKey(),c.getKey()),c.getValue()); return Collections.unmodifiableMap(out); }
                @Override public T read(Object wire, String path) {
                    if (!(wire instanceof Map)) throw new ConfigException(path, "需要对象映射"); Map<?, ?> map = (Map<?, ?>) wire;
                    // Any key that is not a declared field, non-string keys included, fails at its
                    // own child path before any field is read.
                    for (Object k : map.keySet()) if (!fixed.containsKey(k)) throw new ConfigException(child(path, String.valueOf(k)), "未知字段");
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (Map.Entry<String, Field<T, ?>> e : fixed.entrySet()) { String n = e.getKey(); values.put(n, e.getValue().read(map, n, child(path, n))); }
                    // A ConfigException from the factory passes through unchanged; any other
                    // runtime failure, including a null result, is reported at the object's path.
                    try { return Objects.requireNonNull(factory.apply(Collections.unmodifiableMap(values)), "factory result"); }
                    catch (ConfigException e) { throw e; } catch (RuntimeException e) { throw new ConfigException(path, "对象构造校验失败: " + e.getMessage(), e); }
                }
                @Override public Object write(T value) { Map<String, Object> out = new LinkedHashMap<>(); for (Map.Entry<String, Field<T, ?>> e : fixed.entrySet()) out.put(e.getKey(), e.getValue().write(value)); return Collections.unmodifiableMap(out); }
                // Rebuilds the object from frozen getter values; unlike read, factory failures
                // here are not wrapped.
                @Override public T snapshot(T value) { Objects.requireNonNull(value, "value"); Map<String, Object> values = new LinkedHashMap<>(); for (Map.Entry<String, Field<T, ?>> e : fixed.entrySet()) values.put(e.getKey(), e.getValue().freeze(value, e.getKey())); return Objects.requireNonNull(factory.apply(Collections.unmodifiableMap(values)), "factory result"); }
            };
        }
    }

    private static final class Field<T, V> {
        final ConfigCodec<V> codec; final V defaultValue; final Function<? super T,? extends V> getter; final Predicate<? super V> validator; final boolean required;
        /**
         * defaultValue is set last because checked uses codec and validator; required fields skip
         * the check and keep null.
         */
        Field(ConfigCodec<V> c,V def,Function<? super T,? extends V>g,Predicate<? super V>v,boolean required){codec=Objects.requireNonNull(c,"codec");getter=Objects.requireNonNull(g,"getter");validator=Objects.requireNonNull(v,"validator");this.required=required;defaultValue=required?null:checked(def,"default");}
        // Re-roots failure paths that are not already under this field's path
        V checked(V value,String path){try{V out=codec.snapshot(value);if(!validator.test(out))throw new ConfigException(path,"字段校验不通过");return out;}catch(ConfigException e){String childPath=e.path();if(childPath.equals(path)||childPath.startsWith(path+".")||childPath.startsWith(path+"["))throw e;throw new ConfigException(child(path,childPath),e.getMessage(),e);}catch(RuntimeException e){throw new ConfigException(path,e.getMessage(),e);}}
        /**
         * Absent keys fall back to the default, run through checked again. Values read here
         * already carry full paths such as server.port, so checked rethrows them unchanged, while
         * freeze passes only the field name and nested relative paths get prefixed.
         */
        V read(Map<?,?>in,String key,String path){if(!in.containsKey(key)){if(required)throw new ConfigException(path,"缺少必填字段");return checked(defaultValue,path);}return checked(codec.read(in.get(key),path),path);}
        /**
         * Write and comments use the getter's value without running the validator.
         */
        V freeze(T object,String path){V v=getter.apply(object);return checked(v,path);} Object write(T object){return codec.write(getter.apply(object));} Map<String,String>comments(T object){return codec.comments(getter.apply(object));}
    }
}
