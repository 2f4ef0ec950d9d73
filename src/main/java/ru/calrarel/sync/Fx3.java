/*
 * Draws glowing and textured 3D effects into the level render: beams, jagged bolts, flat and
 * tilted rings, rune bands, discs, camera-facing sprites, upright planes, a wing pair, light
 * columns and a crystal. Each drawing method turns world positions into camera-relative floats
 * with toCamera, builds a GeometryWriter lambda, and hands it through glow, texGlow or texSolid to
 * submit, which passes it with a render type to the context's node collector. Most surfaces are
 * written twice with reversed vertex order so they show from both sides. The static broken flag is
 * shared by every instance, and once any writer throws, every later submission and writer of the
 * class does nothing.
 */
package ru.calrarel.sync;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BiFunction;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Instance state is read from one render context at construction; the static helpers only write
 * vertices and need no instance.
 */
final class Fx3 {
    /**
     * Called with the pose and buffer for the chosen render type; every implementation here writes
     * vertices in groups of four, which is also how triangle pads a three-corner face.
     */
    interface GeometryWriter { void write(PoseStack.Pose pose, VertexConsumer buffer); }

    /**
     * Set once a writer throws and never cleared in this class; because it is static, one failure
     * turns off effects for every instance.
     */
    static boolean broken;
    final LevelRenderContext ctx;
    final PoseStack poseStack;
    /**
     * Camera position in world coordinates; toCamera subtracts it so vertex data stays small near
     * the viewer and keeps float precision far from the world origin.
     */
    final Vec3 cam;
    /**
     * Quality level that raises segment counts in ring, tiltRing, runeRing and column, and lets
     * bolt add side branches when it is at least 1.
     */
    final int detail;
    /**
     * right and up are the camera's screen axes in world space, filled once in the constructor and
     * used by sprite to build camera-facing quads.
     */
    final Vector3f right = new Vector3f();
    final Vector3f up = new Vector3f();
    /**
     * Cache of texture identifiers by short name, shared by all instances, so each name builds its
     * Identifier once.
     */
    private static final Map<String,Identifier> TEX = new HashMap<>();

    /**
     * Reads the pose stack, camera position and orientation once, so later positions are relative
     * to the camera as it was at construction.
     */
    Fx3(LevelRenderContext ctx, int detail) {
        this.ctx = ctx;
        poseStack = ctx.poseStack();
        cam = ctx.levelState().cameraRenderState.pos;
        Quaternionf q = ctx.levelState().cameraRenderState.orientation;
        this.detail = detail;
        // transform rotates the vector in place, so right becomes the camera's local +X and up its
        // local +Y expressed in world axes; the quaternion itself is left unchanged.
        q.transform(right.set(1,0,0));
        q.transform(up.set(0,1,0));
    }

    static Identifier tex(String name) {
        // A name such as "glow" resolves to namespace calrarel_sync and path
        // textures/legacy/glow.png.
        return TEX.computeIfAbsent(name, n -> Identifier.fromNamespaceAndPath("calrarel_sync", "textures/legacy/"+n+".png"));
    }

    /**
     * glow writers here go through vertex and quad, which set only position and color; the two
     * textured variants are fed by texturedVertex, which also sets uv, overlay, light and normal.
     */
    void glow(GeometryWriter writer) { submit(RenderTypes.lightning(), writer); }
    void texGlow(String name, GeometryWriter writer) { submit(RenderTypes.entityTranslucentEmissive(tex(name)), writer); }
    void texSolid(String name, GeometryWriter writer) { submit(RenderTypes.entityTranslucent(tex(name)), writer); }
    private void submit(RenderType type, GeometryWriter writer) {
        // Checking broken both before submitting and inside the callback means writers already
        // handed to the collector also stop once another has failed. Any Throwable is caught, so
        // later callbacks return before they could fail and log again.
        if (broken) return;
        ctx.submitNodeCollector().submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            if (broken) return;
            try { writer.write(pose, buffer); }
            catch (Throwable t) { broken = true; AdminServer.LOG.error("CALRAREL legacy 3D effects disabled", t); }
        });
    }

    static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z, int rgb, float alpha) {
        // Unpacks 0xRRGGBB into channels and ignores bits above 24, so 0x7FF8E6 gives 127, 248 and
        // 230.
        buffer.addVertex(pose, x, y, z).setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, clampAlpha(alpha));
    }

    static void texturedVertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z, float u, float v, int rgb, float alpha) {
        // Light 0xF000F0 is packed full block and sky light, so textured effects render at full
        // brightness wherever they are; the normal is fixed pointing up in the pose.
        buffer.addVertex(pose, x, y, z).setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, clampAlpha(alpha)).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }
    /**
     * Truncates toward zero before clamping: 0.5 gives 127, 1.3 gives 331 and then 255, and any
     * negative alpha gives 0.
     */
    static int clampAlpha(float alpha) { return Math.max(0, Math.min(255, (int)(alpha * 255))); }
    static float clamp01(float value) { return value < 0 ? 0 : value > 1 ? 1 : value; }
    static float cl(double v) { return CeremonyClient.cl(v); }

    /**
     * Writes the four corners in order and then in reverse, so the same quad appears with both
     * windings and shows from either side; the four alphas let a face fade across its corners.
     */
    static void quad(PoseStack.Pose pose, VertexConsumer buf, float[]p0,float[]p1,float[]p2,float[]p3, int rgb, float a0,float a1,float a2,float a3) {
        vertex(pose, buf, p0[0],p0[1],p0[2], rgb,a0);
        vertex(pose, buf, p1[0],p1[1],p1[2], rgb,a1);
        vertex(pose, buf, p2[0],p2[1],p2[2], rgb,a2);
        vertex(pose, buf, p3[0],p3[1],p3[2], rgb,a3);
        vertex(pose, buf, p3[0],p3[1],p3[2], rgb,a3);
        vertex(pose, buf, p2[0],p2[1],p2[2], rgb,a2);
        vertex(pose, buf, p1[0],p1[1],p1[2], rgb,a1);
        vertex(pose, buf, p0[0],p0[1],p0[2], rgb,a0);
    }

    /**
     * Subtracts in double before narrowing to float, so precision is lost only on the small
     * camera-relative offset.
     */
    float[] toCamera(Vec3 p) { return new float[]{(float)(p.x-cam.x),(float)(p.y-cam.y),(float)(p.z-cam.z)}; }
    float[] toCamera(double x, double y, double z) { return new float[]{(float)(x-cam.x),(float)(y-cam.y),(float)(z-cam.z)}; }
    /**
     * Drawn as three nested ribbons in one glow submission: width 2.6x at 0.4 alpha, 1.3x at 0.5,
     * and a 0.45x core pulled 65% toward white at 0.95. Since ribbon fades its outer quad further,
     * alpha 1 and width 0.1 give an outermost band 0.26 wide at alpha 0.16.
     */
    void beam(Vec3 from, Vec3 to, float width, int rgb, float alpha) {
        if (alpha <= 0.01f || width <= 0.001f) return;
        float[] a = toCamera(from), b = toCamera(to);
        glow((pose, buf) -> {
            ribbon(pose, buf, a, b, width*2.6f, rgb, alpha*0.4f);
            ribbon(pose, buf, a, b, width*1.3f, rgb, alpha*0.5f);
            ribbon(pose, buf, a, b, width*0.45f, mix(rgb,0xFFFFFF,0.65f), alpha*0.95f);
        });
    }
    /**
     * The width axis is the cross product of the segment direction and the midpoint; because
     * coordinates are camera-relative, the midpoint is the view ray, so the ribbon turns its face
     * toward the camera around its own length. When the segment points at the camera or has zero
     * length the cross product vanishes, and a vertical width axis is used instead.
     */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer buf, float[]a, float[]b, float width, int rgb, float alpha) {
        float dx=b[0]-a[0], dy=b[1]-a[1], dz=b[2]-a[2];
        float mx=(a[0]+b[0])/2, my=(a[1]+b[1])/2, mz=(a[2]+b[2])/2;
        float cx=dy*mz-dz*my, cy=dz*mx-dx*mz, cz=dx*my-dy*mx;
        float len=(float)Math.sqrt(cx*cx+cy*cy+cz*cz);
        if (len < 0.00001f) { cx=0; cy=1; cz=0; len=1; }
        // Half-width offset; the full-width quad is drawn at 0.4 of alpha and a second quad at 35%
        // of the width at full alpha, giving a brighter center.
        float hx=cx/len*width*0.5f, hy=cy/len*width*0.5f, hz=cz/len*width*0.5f;
        quad(pose, buf, new float[]{a[0]-hx,a[1]-hy,a[2]-hz}, new float[]{a[0]+hx,a[1]+hy,a[2]+hz}, new float[]{b[0]+hx,b[1]+hy,b[2]+hz}, new float[]{b[0]-hx,b[1]-hy,b[2]-hz}, rgb, alpha*0.4f, alpha*0.4f, alpha*0.4f, alpha*0.4f);
        float inner=0.35f;
        quad(pose, buf, new float[]{a[0]-hx*inner,a[1]-hy*inner,a[2]-hz*inner}, new float[]{a[0]+hx*inner,a[1]+hy*inner,a[2]+hz*inner}, new float[]{b[0]+hx*inner,b[1]+hy*inner,b[2]+hz*inner}, new float[]{b[0]-hx*inner,b[1]-hy*inner,b[2]-hz*inner}, rgb, alpha, alpha, alpha, alpha);
    }

    /**
     * Builds a jagged line from from to to and draws each piece with beam, so one bolt makes one
     * glow submission per segment and per branch.
     */
    void bolt(Vec3 from, Vec3 to, float width, int rgb, float alpha, long seed) {
        if (alpha <= 0.01f) return;
        double distance = from.distanceTo(to);
        // About 1.6 segments per block, kept within 4 to 40: distance 10 gives 16, distance 1
        // gives 4 and distance 30 gives 40.
        int segments = Math.max(4, Math.min(40, (int)(distance * 1.6)));
        // The seed changes every 60 ms, so one seed keeps the same shape for that long and then
        // jumps to a new one, which makes the bolt flicker; different seeds give different shapes
        // at the same moment.
        long phase = System.currentTimeMillis()/60;
        Random random = new Random(seed*31 + phase);
        Vec3 direction = to.subtract(from);
        // one is perpendicular to the bolt and to vertical; for a vertical bolt that cross product
        // is near zero, so the X axis is used. two completes the pair, perpendicular to the bolt
        // and to one.
        Vec3 tempVector = direction.cross(new Vec3(0,1,0));
        if (tempVector.lengthSqr() < 0.0001) tempVector = new Vec3(1,0,0);
        Vec3 one = tempVector.normalize();
        Vec3 two = direction.cross(one).normalize();
        Vec3 last = from;
        // Jitter amplitude grows with length up to 1.2 blocks, so distance 10 gives 0.8.
        double scale = Math.min(1.2, distance*0.08);
        for (int i=1; i<=segments; i++) {
            double t = (double)i/segments;
            Vec3 point = from.add(direction.scale(t));
            // The final point stays on the target so the bolt ends exactly at to; sin(t*pi) makes
            // the offset zero at the ends and largest halfway.
            if (i < segments) {
                double jitter = Math.sin(t*Math.PI);
                point = point.add(one.scale((random.nextDouble()-0.5)*2*scale*jitter)).add(two.scale((random.nextDouble()-0.5)*2*scale*jitter));
            }
            beam(last, point, width, rgb, alpha);
            // nextInt is drawn only when detail is at least 1, so detail changes the random
            // sequence and thus the shape for the same seed and time. Roughly one interior point
            // in six sprouts a branch at half width and 0.7 alpha, leaning forward along the bolt.
            if (detail >= 1 && i < segments && random.nextInt(6)==0) {
                Vec3 branch = point.add(one.scale((random.nextDouble()-0.5)*scale*2.4)).add(direction.normalize().scale(random.nextDouble()*scale*1.5)).add(two.scale((random.nextDouble()-0.5)*scale*2));
                beam(point, branch, width*0.5f, rgb, alpha*0.7f);
            }
            last = point;
        }
    }

    /**
     * Flat horizontal annulus at the height of pos, faint inside (0.2 of alpha) and full on the
     * outer edge. Segments are 24 + 16*detail, so 24 at detail 0 and 56 at detail 2.
     */
    void ring(Vec3 pos, float radius, float thickness, int rgb, float alpha) {
        if (alpha <= 0.01f || radius <= 0) return;
        int segments = 24 + detail*16;
        float[] center = toCamera(pos);
        // The inner radius is clamped at zero, so a thickness larger than the radius gives a
        // filled disc out to radius+thickness.
        float inner = Math.max(0, radius-thickness), outer = radius+thickness;
        glow((pose, buf) -> {
            for (int i=0;i<segments;i++) {
                double a0=i*Math.PI*2/segments, a1=(i+1)*Math.PI*2/segments;
                float c0=(float)Math.cos(a0), s0=(float)Math.sin(a0), c1=(float)Math.cos(a1), s1=(float)Math.sin(a1);
                quad(pose, buf, new float[]{center[0]+c0*inner,center[1],center[2]+s0*inner}, new float[]{center[0]+c0*outer,center[1],center[2]+s0*outer}, new float[]{center[0]+c1*outer,center[1],center[2]+s1*outer}, new float[]{center[0]+c1*inner,center[1],center[2]+s1*inner}, rgb, alpha*0.2f, alpha, alpha, alpha*0.2f);
            }
        });
    }

    /**
     * The same kind of annulus, built in the XZ plane around the origin and then rotated: rotateY
     * followed by rotateX applies pitch about the ring's own X axis first and then yaw about
     * vertical, both in degrees. Segments are 24 + 12*detail.
     */
    void tiltRing(Vec3 pos, float radius, float thickness, float yaw, float pitch, int rgb, float alpha) {
        if (alpha <= 0.01f) return;
        int segments = 24 + detail*12;
        float[] center = toCamera(pos);
        Quaternionf rotation = new Quaternionf().rotateY((float)Math.toRadians(yaw)).rotateX((float)Math.toRadians(pitch));
        glow((pose, buf) -> {
            Vector3f p0=new Vector3f(), p1=new Vector3f(), p2=new Vector3f(), p3=new Vector3f();
            for (int i=0;i<segments;i++) {
                double a0=i*Math.PI*2/segments, a1=(i+1)*Math.PI*2/segments;
                rotation.transform(p0.set((float)Math.cos(a0)*(radius-thickness),0,(float)Math.sin(a0)*(radius-thickness)));
                rotation.transform(p1.set((float)Math.cos(a0)*(radius+thickness),0,(float)Math.sin(a0)*(radius+thickness)));
                rotation.transform(p2.set((float)Math.cos(a1)*(radius+thickness),0,(float)Math.sin(a1)*(radius+thickness)));
                rotation.transform(p3.set((float)Math.cos(a1)*(radius-thickness),0,(float)Math.sin(a1)*(radius-thickness)));
                quad(pose, buf, new float[]{center[0]+p0.x,center[1]+p0.y,center[2]+p0.z}, new float[]{center[0]+p1.x,center[1]+p1.y,center[2]+p1.z}, new float[]{center[0]+p2.x,center[1]+p2.y,center[2]+p2.z}, new float[]{center[0]+p3.x,center[1]+p3.y,center[2]+p3.z}, rgb, alpha*0.3f, alpha, alpha, alpha*0.3f);
            }
        });
    }

    /**
     * Textured band, a cylinder wall of the given height around pos, tilted like tiltRing, with
     * phase in radians added to every angle to turn it. u runs from 0 to 4 around the circle and v
     * from 1 at the bottom edge to 0 at the top. Segments are 32 + 16*detail.
     */
    void runeRing(Vec3 pos, float radius, float height, float yaw, float pitch, float phase, String texName, int rgb, float alpha) {
        if (alpha <= 0.01f) return;
        int segments = 32 + detail*16;
        float[] center = toCamera(pos);
        Quaternionf rotation = new Quaternionf().rotateY((float)Math.toRadians(yaw)).rotateX((float)Math.toRadians(pitch));
        texGlow(texName, (pose, buf) -> {
            Vector3f p0=new Vector3f(), p1=new Vector3f(), p2=new Vector3f(), p3=new Vector3f();
            for (int i=0;i<segments;i++) {
                double a0=i*Math.PI*2/segments+phase, a1=(i+1)*Math.PI*2/segments+phase;
                float u0=i*4f/segments, u1=(i+1)*4f/segments;
                rotation.transform(p0.set((float)Math.cos(a0)*radius,-height/2,(float)Math.sin(a0)*radius));
                rotation.transform(p1.set((float)Math.cos(a1)*radius,-height/2,(float)Math.sin(a1)*radius));
                rotation.transform(p2.set((float)Math.cos(a1)*radius,height/2,(float)Math.sin(a1)*radius));
                rotation.transform(p3.set((float)Math.cos(a0)*radius,height/2,(float)Math.sin(a0)*radius));
                // Each section is written forward and then reversed, so the band shows from inside
                // and outside.
                texturedVertex(pose,buf,center[0]+p0.x,center[1]+p0.y,center[2]+p0.z,u0,1,rgb,alpha); texturedVertex(pose,buf,center[0]+p1.x,center[1]+p1.y,center[2]+p1.z,u1,1,rgb,alpha); texturedVertex(pose,buf,center[0]+p2.x,center[1]+p2.y,center[2]+p2.z,u1,0,rgb,alpha); texturedVertex(pose,buf,center[0]+p3.x,center[1]+p3.y,center[2]+p3.z,u0,0,rgb,alpha);
                texturedVertex(pose,buf,center[0]+p3.x,center[1]+p3.y,center[2]+p3.z,u0,0,rgb,alpha); texturedVertex(pose,buf,center[0]+p2.x,center[1]+p2.y,center[2]+p2.z,u1,0,rgb,alpha); texturedVertex(pose,buf,center[0]+p1.x,center[1]+p1.y,center[2]+p1.z,u1,1,rgb,alpha); texturedVertex(pose,buf,center[0]+p0.x,center[1]+p0.y,center[2]+p0.z,u0,1,rgb,alpha);
            }
        });
    }

    /**
     * Horizontal textured square centered on pos, turned by spin degrees about vertical; radius is
     * half the side, so the corners sit radius*sqrt2 from the center.
     */
    void disc(String texName, Vec3 pos, float radius, float spin, int rgb, float alpha, boolean solid) {
        if (alpha <= 0.01f || radius <= 0.01f) return;
        float[] center = toCamera(pos);
        double rad=Math.toRadians(spin);
        float c=(float)Math.cos(rad)*radius, s=(float)Math.sin(rad)*radius;
        GeometryWriter writer=(pose,buf)->{
            // Each corner is (-r,-r), (r,-r), (r,r) or (-r,r) rotated by spin: at spin 0, c is the
            // radius and s is 0, giving the axis-aligned square.
            float[][] corners = {{-c+s,-s-c},{c+s,s-c},{c-s,s+c},{-c-s,-s+c}};
            float[][] uv = {{0,0},{1,0},{1,1},{0,1}};
            for (int k=0;k<4;k++) texturedVertex(pose,buf,center[0]+corners[k][0],center[1],center[2]+corners[k][1],uv[k][0],uv[k][1],rgb,alpha);
            for (int k=3;k>=0;k--) texturedVertex(pose,buf,center[0]+corners[k][0],center[1],center[2]+corners[k][1],uv[k][0],uv[k][1],rgb,alpha);
        };
        // solid picks the plain translucent type and otherwise the emissive translucent one;
        // sprite and plane make the same choice.
        if (solid) texSolid(texName, writer); else texGlow(texName, writer);
    }

    /**
     * Camera-facing quad built from the right and up axes and turned by angle degrees within the
     * screen plane; it is written one-sided because it always faces the viewer.
     */
    void sprite(String texName, Vec3 pos, float halfWidth, float halfHeight, float angle, int rgb, float alpha, boolean solid) {
        if (alpha <= 0.01f || halfWidth <= 0) return;
        float[] center = toCamera(pos);
        double rad=Math.toRadians(angle); float ca=(float)Math.cos(rad), sa=(float)Math.sin(rad);
        // Rotating right and up together by the same angle keeps them perpendicular, so the sprite
        // spins without skewing.
        float rx=right.x*ca+up.x*sa, ry=right.y*ca+up.y*sa, rz=right.z*ca+up.z*sa;
        float ux=up.x*ca-right.x*sa, uy=up.y*ca-right.y*sa, uz=up.z*ca-right.z*sa;
        float rxW=rx*halfWidth, ryW=ry*halfWidth, rzW=rz*halfWidth;
        float uxH=ux*halfHeight, uyH=uy*halfHeight, uzH=uz*halfHeight;
        GeometryWriter writer=(pose,buf)->{
            texturedVertex(pose,buf,center[0]-rxW-uxH,center[1]-ryW-uyH,center[2]-rzW-uzH,0,1,rgb,alpha);
            texturedVertex(pose,buf,center[0]+rxW-uxH,center[1]+ryW-uyH,center[2]+rzW-uzH,1,1,rgb,alpha);
            texturedVertex(pose,buf,center[0]+rxW+uxH,center[1]+ryW+uyH,center[2]+rzW+uzH,1,0,rgb,alpha);
            texturedVertex(pose,buf,center[0]-rxW+uxH,center[1]-ryW+uyH,center[2]-rzW+uzH,0,0,rgb,alpha);
        };
        if (solid) texSolid(texName, writer); else texGlow(texName, writer);
    }

    /**
     * Upright plane that turns only about vertical toward the camera, with its base at pos and its
     * top height above it.
     */
    void standing(String texName, Vec3 pos, float halfWidth, float height, int rgb, float alpha, boolean solid) {
        if (alpha <= 0.01f) return;
        // atan2(dx, dz) is the yaw whose rotateY maps the plane's +Z normal onto the direction
        // toward the camera; a camera straight along +Z from pos gives 0.
        double yaw=Math.atan2(cam.x-pos.x, cam.z-pos.z);
        plane(texName, pos.add(0, height/2, 0), halfWidth, height/2, (float)Math.toDegrees(yaw), 0, rgb, alpha, solid);
    }

    /**
     * Quad of half sizes halfW by halfH in the local XY plane, rolled about its own Z axis and
     * then yawed about vertical, both in degrees. The corners are rotated once here, outside the
     * writer.
     */
    void plane(String texName, Vec3 pos, float halfW, float halfH, float yaw, float roll, int rgb, float alpha, boolean solid) {
        if (alpha <= 0.01f || halfW <= 0) return;
        float[] center = toCamera(pos);
        Quaternionf rot=new Quaternionf().rotateY((float)Math.toRadians(yaw)).rotateZ((float)Math.toRadians(roll));
        Vector3f p0=rot.transform(new Vector3f(-halfW,-halfH,0)), p1=rot.transform(new Vector3f(halfW,-halfH,0));
        Vector3f p2=rot.transform(new Vector3f(halfW,halfH,0)), p3=rot.transform(new Vector3f(-halfW,halfH,0));
        GeometryWriter writer=(pose,buf)->{
            texturedVertex(pose,buf,center[0]+p0.x,center[1]+p0.y,center[2]+p0.z,0,1,rgb,alpha); texturedVertex(pose,buf,center[0]+p1.x,center[1]+p1.y,center[2]+p1.z,1,1,rgb,alpha); texturedVertex(pose,buf,center[0]+p2.x,center[1]+p2.y,center[2]+p2.z,1,0,rgb,alpha); texturedVertex(pose,buf,center[0]+p3.x,center[1]+p3.y,center[2]+p3.z,0,0,rgb,alpha);
            // The back face flips u so the texture is not mirrored when seen from behind.
            texturedVertex(pose,buf,center[0]+p3.x,center[1]+p3.y,center[2]+p3.z,1,0,rgb,alpha); texturedVertex(pose,buf,center[0]+p2.x,center[1]+p2.y,center[2]+p2.z,0,0,rgb,alpha); texturedVertex(pose,buf,center[0]+p1.x,center[1]+p1.y,center[2]+p1.z,0,1,rgb,alpha); texturedVertex(pose,buf,center[0]+p0.x,center[1]+p0.y,center[2]+p0.z,1,1,rgb,alpha);
        };
        if (solid) texSolid(texName, writer); else texGlow(texName, writer);
    }

    /**
     * Two mirrored wings built in model units, each a 10 by 20 membrane made of two layers 2 units
     * apart, an edge strip joining them along x=10, and an optional emissive trim plane just in
     * front. scale maps 16 model units to length blocks.
     */
    void elytra(String texName, Vec3 pos, float yaw, float length, float open, float furl, int primaryRgb, float alpha, int trimRgb, float trimAlpha) {
        if (alpha <= 0.01f || length <= 0) return;
        double rad=Math.toRadians(yaw);
        Vector3f forward=new Vector3f((float)-Math.sin(rad),0,(float)Math.cos(rad));
        Vector3f sideways=new Vector3f((float)Math.cos(rad),0,(float)Math.sin(rad));
        Vector3f downward=new Vector3f(0,1,0);
        float scale=length/16f;
        // open is clamped to 0..1 and furl is added unclamped, in degrees: open 0 gives a 15°
        // fold, open 1 gives 115°, and open 0.5 with furl 10 gives 75°. canopy goes from 25° when
        // closed to 15° when fully open.
        float pitch=(float)Math.toRadians(15f+100f*clamp01(open)+furl);
        float canopy=(float)Math.toRadians(15f+10f*(1f-clamp01(open)));
        float[] center=toCamera(pos);
        // Takes a side of -1 or 1 and a model point, flips y and rotates x and y by pitch; the
        // rotated y, shortened by cos canopy, becomes height, and |rotated y|*sin canopy is added
        // to the depth. The rotated x, shifted one unit out, becomes the sideways span mirrored by
        // side, and the point is placed around center on the yawed sideways and forward axes, with
        // positive depth moving against forward.
        BiFunction<Integer,float[],float[]> map=(side,point)->{
            float x=point[0], y=-point[1], z=point[2];
            float x1=x*(float)Math.cos(pitch)-y*(float)Math.sin(pitch);
            float y1=x*(float)Math.sin(pitch)+y*(float)Math.cos(pitch);
            float x2=y1*(float)Math.cos(canopy);
            float z2=z+Math.abs(y1)*(float)Math.sin(canopy);
            float xW=(x1+1f)*side*scale, yW=x2*scale, zW=z2*scale;
            return new float[]{center[0]+sideways.x*xW-forward.x*zW, center[1]+yW, center[2]+sideways.z*xW-forward.z*zW};
        };
        texSolid(texName, (pose,buf)->{
            for (int side=-1; side<=1; side+=2) {
                for (int layer=0; layer<2; layer++) {
                    float z=layer*2f;
                    float[]a=map.apply(side,new float[]{0,0,z}), b=map.apply(side,new float[]{10,0,z}), cPoint=map.apply(side,new float[]{10,20,z}), dPoint=map.apply(side,new float[]{0,20,z});
                    // The u range is swapped between sides so one wing shows the texture mirrored;
                    // both sample u 36/64 to 46/64 and v 4/64 to 44/64.
                    float u0=side>0?46f/64f:36f/64f, u1=side>0?36f/64f:46f/64f, v0=4f/64f, v1=44f/64f;
                    // The second layer is darkened 25% toward black, so 0x808080 becomes 0x606060.
                    int tone=layer==0?primaryRgb:mix(primaryRgb,0,0.25f);
                    texturedVertex(pose,buf,a[0],a[1],a[2],u0,v0,tone,alpha); texturedVertex(pose,buf,b[0],b[1],b[2],u1,v0,tone,alpha); texturedVertex(pose,buf,cPoint[0],cPoint[1],cPoint[2],u1,v1,tone,alpha); texturedVertex(pose,buf,dPoint[0],dPoint[1],dPoint[2],u0,v1,tone,alpha);
                    texturedVertex(pose,buf,dPoint[0],dPoint[1],dPoint[2],u0,v1,tone,alpha); texturedVertex(pose,buf,cPoint[0],cPoint[1],cPoint[2],u1,v1,tone,alpha); texturedVertex(pose,buf,b[0],b[1],b[2],u1,v0,tone,alpha); texturedVertex(pose,buf,a[0],a[1],a[2],u0,v0,tone,alpha);
                }
                // Strip closing the outer edge at x=10 between the two layers, textured from the
                // narrow u 34/64 to 36/64 column.
                float[]leading0=map.apply(side,new float[]{10,0,0}), leading1=map.apply(side,new float[]{10,0,2}), leading2=map.apply(side,new float[]{10,20,2}), leading3=map.apply(side,new float[]{10,20,0});
                float su0=34f/64f, su1=36f/64f, sv0=4f/64f, sv1=44f/64f;
                texturedVertex(pose,buf,leading0[0],leading0[1],leading0[2],su0,sv0,primaryRgb,alpha); texturedVertex(pose,buf,leading1[0],leading1[1],leading1[2],su1,sv0,primaryRgb,alpha); texturedVertex(pose,buf,leading2[0],leading2[1],leading2[2],su1,sv1,primaryRgb,alpha); texturedVertex(pose,buf,leading3[0],leading3[1],leading3[2],su0,sv1,primaryRgb,alpha);
                texturedVertex(pose,buf,leading3[0],leading3[1],leading3[2],su0,sv1,primaryRgb,alpha); texturedVertex(pose,buf,leading2[0],leading2[1],leading2[2],su1,sv1,primaryRgb,alpha); texturedVertex(pose,buf,leading1[0],leading1[1],leading1[2],su1,sv0,primaryRgb,alpha); texturedVertex(pose,buf,leading0[0],leading0[1],leading0[2],su0,sv0,primaryRgb,alpha);
            }
        });
        // The trim is drawn only when trimAlpha is above 0.01; it is slightly larger than the
        // membrane and sits at z=-0.3, in front of the first layer.
        if (trimAlpha > 0.01f) {
            texGlow(texName, (pose,buf)->{
                for (int side=-1; side<=1; side+=2) {
                    float[]a=map.apply(side,new float[]{-0.5f,-0.8f,-0.30f}), b=map.apply(side,new float[]{11.2f,-0.8f,-0.30f}), cPoint=map.apply(side,new float[]{11.2f,21.5f,-0.30f}), dPoint=map.apply(side,new float[]{-0.5f,21.5f,-0.30f});
                    float u0=side>0?46f/64f:36f/64f, u1=side>0?36f/64f:46f/64f, v0=4f/64f, v1=44f/64f;
                    texturedVertex(pose,buf,a[0],a[1],a[2],u0,v0,trimRgb,trimAlpha); texturedVertex(pose,buf,b[0],b[1],b[2],u1,v0,trimRgb,trimAlpha); texturedVertex(pose,buf,cPoint[0],cPoint[1],cPoint[2],u1,v1,trimRgb,trimAlpha); texturedVertex(pose,buf,dPoint[0],dPoint[1],dPoint[2],u0,v1,trimRgb,trimAlpha);
                    texturedVertex(pose,buf,dPoint[0],dPoint[1],dPoint[2],u0,v1,trimRgb,trimAlpha); texturedVertex(pose,buf,cPoint[0],cPoint[1],cPoint[2],u1,v1,trimRgb,trimAlpha); texturedVertex(pose,buf,b[0],b[1],b[2],u1,v0,trimRgb,trimAlpha); texturedVertex(pose,buf,a[0],a[1],a[2],u0,v0,trimRgb,trimAlpha);
                }
            });
        }
    }

    /**
     * Vertical cylinder wall from pos upward by height, drawn as an outer shell at 0.45 alpha and
     * an inner core at 35% radius pulled 70% toward white; each wall fades to a tenth of its
     * opacity at the top. Segments are 8 + 4*detail.
     */
    void column(Vec3 pos, float radius, float height, int rgb, float alpha) {
        if (alpha <= 0.01f || height <= 0) return;
        int segments = 8 + detail*4;
        float[] center = toCamera(pos);
        glow((pose,buf)->{
            for (int layer=0; layer<2; layer++) {
                float layerRadius = layer==0 ? radius : radius*0.35f;
                int color = layer==0 ? rgb : mix(rgb,0xFFFFFF,0.7f);
                float opacity = layer==0 ? alpha*0.45f : alpha;
                for (int i=0;i<segments;i++) {
                    double a0=i*Math.PI*2/segments, a1=(i+1)*Math.PI*2/segments;
                    float c0=(float)Math.cos(a0)*layerRadius, s0=(float)Math.sin(a0)*layerRadius, c1=(float)Math.cos(a1)*layerRadius, s1=(float)Math.sin(a1)*layerRadius;
                    quad(pose,buf,new float[]{center[0]+c0,center[1],center[2]+s0}, new float[]{center[0]+c1,center[1],center[2]+s1}, new float[]{center[0]+c1,center[1]+height,center[2]+s1}, new float[]{center[0]+c0,center[1]+height,center[2]+s0}, color, opacity,opacity,opacity*0.1f,opacity*0.1f);
                }
            }
        });
    }

    /**
     * size is used for both half sizes, so the "glow" quad is 2*size across.
     */
    void flare(Vec3 pos, float size, int rgb, float alpha) { sprite("glow", pos, size, size, 0, rgb, alpha, false); }

    /**
     * Eight-sided double pyramid with the top apex 0.62*size above pos, the bottom apex 0.38*size
     * below, waist as the corner radius and spin in radians. It makes three submissions: an inner
     * core at half waist and 0.62 height turning 1.3 times faster, an emissive outer shell tinted
     * toward white by up to 30% with pulse, and glowing edges from both apexes to each waist
     * corner.
     */
    void crystal(Vec3 pos, float size, float waist, float spin, float alpha, float pulse) {
        if (alpha <= 0.01f) return;
        int sides = 8;
        float[] center = toCamera(pos);
        float top=size*0.62f, low=-size*0.38f;
        texSolid("crystal_core", (pose,buf)->facets(pose,buf,center,sides,waist*0.5f,top*0.62f,low*0.62f,spin*1.3f,0xFFFFFF,alpha*0.95f,true));
        // The shell alpha factor is 0.55 + 0.35*pulse, so pulse 0 gives 0.55, 0.5 gives 0.725 and
        // 1 gives 0.9; only the tint is clamped, inside mix.
        texGlow("crystal", (pose,buf)->facets(pose,buf,center,sides,waist,top,low,spin,mix(0x9FFFF2,0xFFFFFF,pulse*0.3f),alpha*(0.55f+0.35f*pulse),true));
        glow((pose,buf)->{
            for (int i=0;i<sides;i++) {
                double a=i*Math.PI*2/sides+spin; float cx=(float)Math.cos(a)*waist, cz=(float)Math.sin(a)*waist;
                edge(pose,buf,center,0,top,0,cx,0,cz,0x7FF8E6,alpha*(0.5f+0.5f*pulse));
                edge(pose,buf,center,0,low,0,cx,0,cz,0x7FF8E6,alpha*(0.4f+0.4f*pulse));
            }
        });
    }
    /**
     * Each side is an upper triangle from the top apex and a lower one from the bottom apex, with
     * the two waist corners swapped on the lower one to keep their winding consistent. Upper faces
     * use v 0 to 0.5 and lower faces v 0.5 to 1, u is split evenly by side, and lower faces get
     * 85% alpha.
     */
    private static void facets(PoseStack.Pose pose, VertexConsumer buf, float[]center, int sides, float waist, float top, float low, float spin, int rgb, float alpha, boolean solid) {
        for (int i=0;i<sides;i++) {
            double a0=i*Math.PI*2/sides+spin, a1=(i+1)*Math.PI*2/sides+spin;
            float c0=(float)Math.cos(a0)*waist, s0=(float)Math.sin(a0)*waist, c1=(float)Math.cos(a1)*waist, s1=(float)Math.sin(a1)*waist;
            float u0=(float)i/sides, u1=(float)(i+1)/sides;
            triangle(pose,buf,center,0,top,0, c0,0,s0, c1,0,s1, (u0+u1)/2,0, u0,0.5f, u1,0.5f, rgb,alpha,solid);
            triangle(pose,buf,center,0,low,0, c1,0,s1, c0,0,s0, (u0+u1)/2,1, u1,0.5f, u0,0.5f, rgb,alpha*0.85f,solid);
        }
    }
    /**
     * Written as a four-vertex group with the third corner repeated, which collapses one edge of a
     * quad into a triangle; when solid is set, the reversed group is added so it shows from both
     * sides. facets is the only caller here and passes true.
     */
    private static void triangle(PoseStack.Pose pose, VertexConsumer buf, float[]center, float x1,float y1,float z1, float x2,float y2,float z2, float x3,float y3,float z3, float u1,float v1, float u2,float v2, float u3,float v3, int rgb, float alpha, boolean solid) {
        texturedVertex(pose,buf,center[0]+x1,center[1]+y1,center[2]+z1,u1,v1,rgb,alpha); texturedVertex(pose,buf,center[0]+x2,center[1]+y2,center[2]+z2,u2,v2,rgb,alpha); texturedVertex(pose,buf,center[0]+x3,center[1]+y3,center[2]+z3,u3,v3,rgb,alpha); texturedVertex(pose,buf,center[0]+x3,center[1]+y3,center[2]+z3,u3,v3,rgb,alpha);
        if (solid) { texturedVertex(pose,buf,center[0]+x3,center[1]+y3,center[2]+z3,u3,v3,rgb,alpha); texturedVertex(pose,buf,center[0]+x3,center[1]+y3,center[2]+z3,u3,v3,rgb,alpha); texturedVertex(pose,buf,center[0]+x2,center[1]+y2,center[2]+z2,u2,v2,rgb,alpha); texturedVertex(pose,buf,center[0]+x1,center[1]+y1,center[2]+z1,u1,v1,rgb,alpha); }
    }
    /**
     * Thin line from a to b made of two crossed quads, one widened along X and one along Z, each
     * 0.05 wide, so it stays visible from most directions.
     */
    private static void edge(PoseStack.Pose pose, VertexConsumer buf, float[]center, float ax,float ay,float az, float bx,float by,float bz, int rgb, float alpha) {
        float w=0.025f;
        quad(pose,buf,new float[]{center[0]+ax-w,center[1]+ay,center[2]+az}, new float[]{center[0]+ax+w,center[1]+ay,center[2]+az}, new float[]{center[0]+bx+w,center[1]+by,center[2]+bz}, new float[]{center[0]+bx-w,center[1]+by,center[2]+bz}, rgb,alpha,alpha,alpha,alpha);
        quad(pose,buf,new float[]{center[0]+ax,center[1]+ay,center[2]+az-w}, new float[]{center[0]+ax,center[1]+ay,center[2]+az+w}, new float[]{center[0]+bx,center[1]+by,center[2]+bz+w}, new float[]{center[0]+bx,center[1]+by,center[2]+bz-w}, rgb,alpha,alpha,alpha,alpha);
    }

    /**
     * Blends each 8-bit channel linearly and truncates, with t clamped to 0..1 and bits above 24
     * dropped: mix(0xFF0000, 0xFFFFFF, 0.5) gives 0xFF7F7F.
     */
    static int mix(int a, int b, float t) {
        t=clamp01(t);
        return (int)(((a>>16)&255)*(1-t)+((b>>16)&255)*t)<<16 | (int)(((a>>8)&255)*(1-t)+((b>>8)&255)*t)<<8 | (int)((a&255)*(1-t)+(b&255)*t);
    }
    /**
     * A configured ceremonyQuality of 0 or more is returned as is; otherwise low-performance mode
     * gives 0, and fxQuality maps to 0 for 0 or less, 1 for 1, and 2 for anything higher.
     */
    static int quality() {
        if (LegacyHud.cfg.ceremonyQuality >= 0) return LegacyHud.cfg.ceremonyQuality;
        if (MenuClient.lowPerformance()) return 0;
        return MenuClient.settings.fxQuality <= 0 ? 0 : MenuClient.settings.fxQuality==1 ? 1 : 2;
    }

    static Minecraft mc() { return Minecraft.getInstance(); }
}
