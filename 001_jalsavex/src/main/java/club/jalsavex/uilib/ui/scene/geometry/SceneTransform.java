/*
 * Immutable 2D affine transform with finite coefficients, mapping x' = a·x + c·y + tx and y' = b·x
 * + d·y + ty. Every factory goes through of, which returns the shared IDENTITY for exact identity
 * values, so multiply can skip work by comparing references. multiply composes right to left,
 * while then composes in application order.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import java.util.Objects;

/** 二维仿射变换，向量按列写为 (x,y,1) 并左乘 2×3 矩阵。*/
public final class SceneTransform {
    public static final SceneTransform IDENTITY = new SceneTransform(1, 0, 0, 1, 0, 0);
    /* | a c tx | * v */
    /* | b d ty | */

    public final double a, b, c, d, tx, ty;

    /**
     * Rejecting NaN and infinities here also covers the results of multiply and inverse, which
     * throw instead of yielding a non-finite transform.
     */
    private SceneTransform(double a, double b, double c, double d, double tx, double ty) {
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c)
                || !Double.isFinite(d) || !Double.isFinite(tx) || !Double.isFinite(ty))
            throw new IllegalArgumentException("仿射坐标必须有限");
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.tx = tx;
        this.ty = ty;
    }

    /** 创建二维仿射变换，向量以左乘列式应用。*/
    public static SceneTransform of(double a, double b, double c, double d, double tx, double ty) {
        // Since -0.0 == 0, values with negative zeros also map to IDENTITY.
        return a == 1 && b == 0 && c == 0 && d == 1 && tx == 0 && ty == 0
                ? IDENTITY : new SceneTransform(a, b, c, d, tx, ty);
    }

    public static SceneTransform translation(double x, double y) {
        return of(1, 0, 0, 1, x, y);
    }

    public static SceneTransform scale(double x, double y) {
        return of(x, 0, 0, y, 0, 0);
    }

    public static SceneTransform rotationRadians(double radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return of(c, s, -s, c, 0, 0);
    }

    /** 按角度绕原点旋转。*/
    public static SceneTransform rotationDegrees(double degrees) {
        return rotationRadians(Math.toRadians(degrees));
    }

    public static SceneTransform skewRadians(double x, double y) {
        // x shears horizontally by tan(x)·y and y shears vertically by tan(y)·x, so angles near a
        // quarter turn give huge factors.
        return of(1, Math.tan(y), Math.tan(x), 1, 0, 0);
    }

    public static SceneTransform around(double x, double y, SceneTransform effect) {
        // Moves (x, y) to the origin, applies effect and moves back, so (x, y) itself stays fixed.
        return translation(x, y).multiply(effect).multiply(translation(-x, -y));
    }

    /** 将点应用至 x。*/
    public double x(double x, double y) {
        return a * x + c * y + tx;
    }

    /** 将点应用至 y。*/
    public double y(double x, double y) {
        return b * x + d * y + ty;
    }

    /** 返回 (this o other)(v)。*/
    public SceneTransform multiply(SceneTransform o) {
        java.util.Objects.requireNonNull(o, "组合矩阵");
        if (this == IDENTITY) return o;
        if (o == IDENTITY) return this;
        // o is applied first. translation(5,0).multiply(scale(2,2)) sends (1,0) to (2,0), then to
        // (7,0).
        return of(a * o.a + c * o.b, b * o.a + d * o.b,
                a * o.c + c * o.d, b * o.c + d * o.d,
                a * o.tx + c * o.ty + tx, b * o.tx + d * o.ty + ty);
    }

    /** 返回先应用当前变换、再应用 next 的组合。*/
    public SceneTransform then(SceneTransform next) {
        return next.multiply(this);
    }

    /** 返回逆变换；行列式为 0 时不可逆，返回 null。*/
    public SceneTransform inverse() {
        double det = a * d - b * c;
        // Only an exactly zero determinant returns null. A tiny one can overflow to infinity,
        // which the constructor rejects.
        if (det == 0) return null;
        return of(d / det, -b / det, -c / det, a / det,
                (c * ty - d * tx) / det, (b * tx - a * ty) / det);
    }

    /** 返回两方向缩放上限。*/
    public double maximumScale() {
        // Computes the largest singular value of the linear part and ignores translation. For
        // scale(2,3) this gives (5 + 1) / 2 = 3.
        double x = Math.hypot(a + d, b - c), y = Math.hypot(a - d, b + c);
        return (x + y) * .5;
    }

    /** 仅取精确单位仿射。*/
    public boolean identity() {
        return a == 1 && b == 0 && c == 0 && d == 1 && tx == 0 && ty == 0;
    }

    /** 按字段判定变换相等。*/
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SceneTransform transform)) return false;
        return a == transform.a && b == transform.b && c == transform.c
                && d == transform.d && tx == transform.tx && ty == transform.ty;
    }

    /** 计算变换哈希，并将正负 0 归一。*/
    @Override
    public int hashCode() {
        // Folding -0.0 to 0 keeps hashing consistent with equals, which uses == and treats the two
        // zeros as equal.
        return Objects.hash(zero(a), zero(b), zero(c), zero(d), zero(tx), zero(ty));
    }

    private static double zero(double value) {
        return value == 0 ? 0 : value;
    }
}
