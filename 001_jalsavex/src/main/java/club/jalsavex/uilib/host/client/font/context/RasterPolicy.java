package club.jalsavex.uilib.host.client.font.context;

/**
 * Returns the first size at least d, otherwise the largest. With DEFAULT, 13.2 gives 16 and 600
 * gives 512. Sizes must be 1 to 256 strictly increasing values within 1..4096.
 */
public final class RasterPolicy{public static final RasterPolicy DEFAULT=new RasterPolicy(8,12,16,24,32,48,64,96,128,192,256,384,512);private final int[] s;public RasterPolicy(int...v){if(v==null||v.length==0||v.length>256)throw new IllegalArgumentException("光栅档位必须有界且非空");s=v.clone();int p=0;for(int x:s){if(x<=p||x>4096)throw new IllegalArgumentException("光栅档位须严格递增且位于1..4096");p=x;}}public int rasterEm(double d){if(!Double.isFinite(d)||d<=0)throw new IllegalArgumentException("无效像素em");for(int x:s)if(x>=d)return x;return s[s.length-1];}
    public int[] sizes(){return s.clone();}}
