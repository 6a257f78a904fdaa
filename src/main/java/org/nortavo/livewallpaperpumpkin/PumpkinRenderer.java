/*
 * Renders an animated outdoor scene with OpenGL ES 2.0 as a live wallpaper: a carved pumpkin and
 * its glowing interior, branches, two candles with flickering flames, an altar or pedestal with
 * props, textured ground, a sky hemisphere with scrolling clouds, and optional falling leaves that
 * follow 3D splines. Overrides of the base renderer's hooks load models and textures, build the
 * shaders with a colour-mode post-processing step, place the camera and draw each frame. Option
 * setters either change an index used at draw time or store a texture name with a flag that
 * onDrawFrame consumes. Flicker comes from two timers that each pick new random amplitudes when
 * their window ends.
 */
package org.nortavo.livewallpaperpumpkin;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.ModelContainer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.Spline3D;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

/**
 * Keeps all scene state in fields shared between the setters and the per-frame draw path. Each
 * draw method rebuilds mMMatrix and mMVPMatrix before drawing, so no matrix carries over from one
 * object to the next.
 */
public class PumpkinRenderer extends BaseRenderer {
    /**
     * Holds the two scene layouts, selected by currentSetup (0 or 1). Each gives the candle and
     * flame positions plus the altar texture, lightmap, model and ground lightmap file names. Each
     * flame sits a few hundredths off its candle and at z -1.456. The double braces create
     * anonymous SceneSetup subclasses whose initializer blocks call the setters.
     */
    public static SceneSetup[] arrSetups = {
            new SceneSetup() {{
                setLeftCandlePos(new float[]{-9.486f, -3.189f, 0});
                setRightCandlePos(new float[]{10.089f, -1.726f, 0});
                setLeftFlamePos(new float[]{-9.495f, -3.226f, -1.456f});
                setRightFlamePos(new float[]{10.054f, -1.757f, -1.456f});
                setTextureName("altar.png");
                setLightmapName("altarLM.png");
                setModelName("altar.bin");
                setGroundLMName("groundLM-large.pkm");
            }},
            new SceneSetup() {{
                setLeftCandlePos(new float[]{-5.773f, -5.838f, 0});
                setRightCandlePos(new float[]{5.624f, -5.535f, 0});
                setLeftFlamePos(new float[]{-5.782f, -5.875f, -1.456f});
                setRightFlamePos(new float[]{5.615f, -5.572f, -1.456f});
                setTextureName("pedestal.png");
                setLightmapName("pedestalLM.png");
                setModelName("pedestal.bin");
                setGroundLMName("groundLM-small.pkm");
            }}
    };

    /**
     * Divides elapsed milliseconds when advancing cloudsPosition, so one 0 to 1 cycle of the cloud
     * offset takes 350000 ms, about 5.8 minutes.
     */
    protected static final float CLOUDS_SPEED = 350000.0f;
    /**
     * Divides elapsed milliseconds when advancing leafRotation, so the leaves turn through a full
     * 360 degrees every 3000 ms.
     */
    private static final float LEAVES_SPEED = 3000.0f;

    private ModelContainer modelBranches;
    private ModelContainer modelGround;
    private ModelContainer modelCandle;
    private ModelContainer modelAltar;
    private ModelContainer modelFlame;
    private ModelContainer modelProps;
    private ModelContainer modelSphere;
    /**
     * Indexed by currentPumpkin. Entry i of modelsPumpkin is always drawn together with entry i of
     * modelsInner.
     */
    private ModelContainer[] modelsPumpkin;
    private ModelContainer[] modelsInner;



    /**
     * GL texture names. The pumpkin, ground, candle, altar and lightmap names are replaced after
     * reloads, so they always hold the current name.
     */
    private int mBranchesTextureID;
    private int mPumpkinTextureID;
    private int mCandleTextureID;
    private int mFlameTextureID;
    private int mSkyTextureID;
    private int mCloudsTextureID;
    private int mInnerTextureID;
    private int mGroundTextureID;
    private int mGroundLMTextureID;
    private int mAltarTextureID;
    private int mAltarLMTextureID;
    private int mStuffTextureID;

    /**
     * Built in createShaders and deleted in freeGLResources, which treats a null shaderClouds as a
     * sign that no shaders exist yet.
     */
    private CloudsShader shaderClouds;
    private ExternalATColoredShader shaderEATColored;
    private ATShader shaderAT;
    private DiffuseShader shaderDiffuse;
    private PumpkinShader shaderPumpkin;
    private InnerShader shaderInner;
    private GroundShader shaderGround;
    private AltarShader shaderAltar;
    private DiffuseShader shaderDiffuseProps;

    /**
     * Flicker amplitudes. nextScale1 and nextScale2 are in [0, 0.3) and are redrawn every 100 ms
     * by getBaseRotation for the left and right flames. nextScaleFlame is in [0, 0.1) and is
     * redrawn every 250 ms by getLMAlpha for the lightmap and interior glow.
     */
    private float nextScale1 = 1.0f;
    private float nextScale2 = 1.0f;
    private float nextScaleFlame = 1.0f;

    /**
     * The leaf mesh is the only model uploaded into GL buffers. Each leaf texture has a separate
     * ETC1 alpha texture, because ETC1 carries no alpha channel.
     */
    private FullModel fmLeaf;
    private int leaf1Texture;
    private int leaf1Alpha;
    private int leaf2Texture;
    private int leaf2Alpha;
    private int leaf3Texture;
    private int leaf3Alpha;
    private int leaf4Texture;
    private int leaf4Alpha;
    private Leaf[] leaves;

    /**
     * When true, onDrawFrame drives angleYaw from rotationImpulse and setXOffset leaves the yaw
     * untouched.
     */
    private boolean bAutoRotate = true;
    //---- Options ----
    private int currentSetup = 0;
    /**
     * Must stay within 0..2, the size of modelsPumpkin and modelsInner.
     */
    private int currentPumpkin = 0;
    private String pumpkinTexture = "pumpkin-1.png";
    /**
     * Set by the setters and cleared by onDrawFrame once the texture has been reloaded on the
     * render thread.
     */
    private Boolean bReloadPumpkinTextures = false;
    private String groundTexture = "ground-1.png";
    private Boolean bReloadGroundTexture = false;
    private String candleTexture = "candle.png";
    private Boolean bReloadCandleTexture = false;
    /**
     * Holds no value until setLeaves runs. drawObjects unboxes it, so it must be set before the
     * first frame is drawn.
     */
    private Boolean bLeaves;
    // ------
    private double cameraTimerFlame;
    float cloudsPosition;
    /**
     * Fraction of a full leaf spin in [0, 1], scaled to degrees in drawObjects.
     */
    private float leafRotation;
    /**
     * Multiplier for the yaw speed in degrees per second divided by 4. changeSpeed sets it to ±12.
     * onDrawFrame decays it, except at exactly ±1, and clamps it to ±50.
     */
    private float rotationImpulse;

    protected boolean bVignette = true;
    /**
     * Read only by getFragmentPreprocessing and createShaders, so a change takes effect when the
     * shaders are next created.
     */
    private ColorMode colorMode = ColorMode.Normal;

    /**
     * Builds eight leaves. Each gets a Spline3D made from three equal-length coordinate arrays
     * plus further numeric arguments. Leaves 0, 4 and 6 share one path, as do 1 and 5, and 3 and
     * 7, and they differ only in their second argument.
     */
    public PumpkinRenderer(Context context, IWallpaper owner) {
        super(context, owner);

        bDebug = false;

        leaves = new Leaf[8];

        leaves[0] = new Leaf(new Spline3D(
                new double[] {0, 0, -130, -33, 49, 116, 0, 0},
                new double[] {0, 0, 81, 98, 96, 84, 0, 0},
                new double[] {0, 0, -57, 2, -11, -36, 0, 0}), 17000, 0.12f, 0, 0, 0);
        leaves[1] = new Leaf(new Spline3D(
                new double[] {0, 0, -153, -52, 54, 146, -5, 0, 0},
                new double[] {0, 0, 20, 56, 54, 17, 16, 0, 0},
                new double[] {0, 0, -9, 5, 15, -3, -211, 0, 0}), 16000, 0.12f, 0, 0, 0);
        leaves[2] = new Leaf(new Spline3D(
                new double[] {0, 0, -112, -23, 40, 117, 0, 0},
                new double[] {0, 0, 28, 30, 28, 28, 0, 0},
                new double[] {0, 0, -44, -14, -12, -39, 0, 0}), 7000, 0.12f, 0, 0, 0);
        leaves[3] = new Leaf(new Spline3D(
                new double[] {0, 0, -114, -31, 37, 110, 0, 0},
                new double[] {0, 0, -36, -20, -22, -22, 0, 0},
                new double[] {0, 0, -30, -10, -8, -31, 0, 0}), 16000, 0.11f, 0, 0, 0);
        leaves[4] = new Leaf(new Spline3D(
                new double[] {0, 0, -130, -33, 49, 116, 0, 0},
                new double[] {0, 0, 81, 98, 96, 84, 0, 0},
                new double[] {0, 0, -57, 2, -11, -36, 0, 0}), 19000, 0.12f, 0, 0, 0);
        leaves[5] = new Leaf(new Spline3D(
                new double[] {0, 0, -153, -52, 54, 146, -5, 0, 0},
                new double[] {0, 0, 20, 56, 54, 17, 16, 0, 0},
                new double[] {0, 0, -9, 5, 15, -3, -211, 0, 0}), 17000, 0.12f, 0, 0, 0);
        leaves[6] = new Leaf(new Spline3D(
                new double[] {0, 0, -130, -33, 49, 116, 0, 0},
                new double[] {0, 0, 81, 98, 96, 84, 0, 0},
                new double[] {0, 0, -57, 2, -11, -36, 0, 0}), 18000, 0.12f, 0, 0, 0);
        leaves[7] = new Leaf(new Spline3D(
                new double[] {0, 0, -114, -31, 37, 110, 0, 0},
                new double[] {0, 0, -36, -20, -22, -22, 0, 0},
                new double[] {0, 0, -30, -10, -8, -31, 0, 0}), 14000, 0.11f, 0, 0, 0);

        // Ticks each leaf once with the current time, so every leaf has a current point before
        // drawObjects starts ticking them every frame.
        for (int i = 0; i < leaves.length; i++) {
            leaves[i].tick(System.currentTimeMillis());
        }
    }

    /**
     * The altar model follows currentSetup. The three pumpkin models take an extra true argument
     * and are the models drawPumpkin reads with an 8-float stride instead of 5.
     */
    @Override
    protected void loadModels() {
        modelsPumpkin = new ModelContainer[3];
        modelsInner = new ModelContainer[3];

        modelAltar = new ModelContainer(mContext, "models/" + arrSetups[currentSetup].getModelName());

        modelsPumpkin[0] = new ModelContainer(mContext, "models/pumpkin-1.bin", true);
        modelsInner[0] = new ModelContainer(mContext, "models/inner-1.bin");
        modelsPumpkin[1] = new ModelContainer(mContext, "models/pumpkin-2.bin", true);
        modelsInner[1] = new ModelContainer(mContext, "models/inner-2.bin");
        modelsPumpkin[2] = new ModelContainer(mContext, "models/pumpkin-3.bin", true);
        modelsInner[2] = new ModelContainer(mContext, "models/inner-3.bin");
        modelGround = new ModelContainer(mContext, "models/ground.bin");
        modelSphere = new ModelContainer(mContext, "models/hemisphere.bin");
        modelBranches = new ModelContainer(mContext, "models/branches.bin");
        modelCandle = new ModelContainer(mContext, "models/candle.bin");
        modelFlame = new ModelContainer(mContext, "models/flame.bin");
        modelProps = new ModelContainer(mContext, "models/props.bin");
    }

    /**
     * loadResourceToBuffer returns the buffer name in handles[0] and, judging by the division, the
     * byte size in handles[1]. The triangle count is bytes / 4 bytes per float / 3 vertices /
     * numAttributes floats per vertex. For example, 1200 bytes with 5 attributes gives 300 floats,
     * 100 vertices and 20 triangles. Integer division drops any remainder. The vertex buffer name
     * is copied out before fillBuffer reuses handles for the element buffer.
     */
    protected void loadModelToVBO(FullModel model, String name, int numAttributes) {
        int[] handles = new int[] {0, 0};

        loadResourceToBuffer(GLES20.GL_ARRAY_BUFFER, name, handles);
        model.bufferCoordsID = handles[0];
        model.numTriangles = handles[1] / 4 / 3 / numAttributes;
        fillBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, model.numTriangles, handles);
        model.bufferIndicesID = handles[0];
    }

    /**
     * Both bindings are needed because drawLeaf passes byte offsets into the bound array buffer
     * and index offset 0 into the bound element buffer.
     */
    protected void bindBuffers(FullModel model) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.bufferCoordsID);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, model.bufferIndicesID);
    }

    /**
     * The pumpkin, ground and candle file names come from the option fields, and the altar and
     * lightmap names come from the current setup. The leaf VBO is also uploaded here alongside the
     * textures.
     */
    @Override
    protected void loadTextures() {
        mVignetteTextureID = loadTextureNonPremultiplied("textures/vignette.png", false);
        mPumpkinTextureID = loadETC1Texture("textures/" + pumpkinTexture);
        mInnerTextureID = loadETC1Texture("textures/inner.png");
        mGroundTextureID = loadETC1Texture("textures/" + groundTexture);
        mAltarTextureID = loadETC1Texture("textures/" + arrSetups[currentSetup].getTextureName());
        mSkyTextureID = loadTexture("textures/sky1.png");
        mBranchesTextureID = loadTexture("textures/branches.png");
        mCandleTextureID = loadTexture("textures/" + candleTexture);
        mFlameTextureID = loadTexture("textures/flame.png");
        mGroundLMTextureID = loadETC1Texture("textures/" + arrSetups[currentSetup].getGroundLMName());
        mAltarLMTextureID = loadETC1Texture("textures/" + arrSetups[currentSetup].getLightmapName());
        // The props always use altar.png, whichever setup is active.
        mStuffTextureID = loadETC1Texture("textures/altar.png");
        mCloudsTextureID = loadETC1Texture("textures/sky1_clouds.png");

        fmLeaf = new FullModel();
        loadModelToVBO(fmLeaf, "models/leaf.bin", 5);
        leaf1Texture = loadETC1Texture("textures/leaf1.pkm");
        leaf1Alpha = loadETC1Texture("textures/leaf1_alpha.pkm");
        leaf2Texture = loadETC1Texture("textures/leaf2.pkm");
        leaf2Alpha = loadETC1Texture("textures/leaf2_alpha.pkm");
        leaf3Texture = loadETC1Texture("textures/leaf3.pkm");
        leaf3Alpha = loadETC1Texture("textures/leaf3_alpha.pkm");
        leaf4Texture = loadETC1Texture("textures/leaf4.pkm");
        leaf4Alpha = loadETC1Texture("textures/leaf4_alpha.pkm");

        // Leaf 0 alone uses texture pair 1. Leaves 1 to 7 cycle through pairs 2, 3 and 4.
        leaves[0].setDiffuseTexture(leaf1Texture);
        leaves[0].setAlphaTexture(leaf1Alpha);
        leaves[1].setDiffuseTexture(leaf2Texture);
        leaves[1].setAlphaTexture(leaf2Alpha);
        leaves[2].setDiffuseTexture(leaf3Texture);
        leaves[2].setAlphaTexture(leaf3Alpha);
        leaves[3].setDiffuseTexture(leaf4Texture);
        leaves[3].setAlphaTexture(leaf4Alpha);
        leaves[4].setDiffuseTexture(leaf2Texture);
        leaves[4].setAlphaTexture(leaf2Alpha);
        leaves[5].setDiffuseTexture(leaf3Texture);
        leaves[5].setAlphaTexture(leaf3Alpha);
        leaves[6].setDiffuseTexture(leaf4Texture);
        leaves[6].setAlphaTexture(leaf4Alpha);
        leaves[7].setDiffuseTexture(leaf2Texture);
        leaves[7].setAlphaTexture(leaf2Alpha);
    }

    /**
     * Returns early when no shaders were created. The other models are drawn from client-side
     * buffers, so the leaf mesh is the only geometry with GL buffers to delete.
     */
    @Override
    public void freeGLResources() {
        if (shaderClouds == null)
            return;

        super.freeGLResources();

        unloadTexture(mPumpkinTextureID);
        unloadTexture(mInnerTextureID);
        unloadTexture(mGroundTextureID);
        unloadTexture(mAltarTextureID);
        unloadTexture(mSkyTextureID);
        unloadTexture(mBranchesTextureID);
        unloadTexture(mCandleTextureID);
        unloadTexture(mFlameTextureID);
        unloadTexture(mGroundLMTextureID);
        unloadTexture(mAltarLMTextureID);
        unloadTexture(mStuffTextureID);
        unloadTexture(mCloudsTextureID);
        unloadTexture(leaf1Texture);
        unloadTexture(leaf1Alpha);
        unloadTexture(leaf2Texture);
        unloadTexture(leaf2Alpha);
        unloadTexture(leaf3Texture);
        unloadTexture(leaf3Alpha);
        unloadTexture(leaf4Texture);
        unloadTexture(leaf4Alpha);

        GLES20.glDeleteBuffers(2, new int[] {fmLeaf.bufferCoordsID, fmLeaf.bufferIndicesID}, 0);

        shaderClouds.delete();
        shaderAT.delete();
        shaderDiffuse.delete();
        shaderDiffuseProps.delete();
        shaderEATColored.delete();
        shaderPumpkin.delete();
        shaderGround.delete();
        shaderAltar.delete();
        shaderInner.delete();
    }

    /**
     * Each ShaderPreprocessing pairs a marker in the shader source with GLSL text for it. UNIFORMS
     * receives helper functions, and POST_FRAGMENT receives a line that rewrites gl_FragColor
     * after the shader computes it. The grayscale helper uses the weights 0.299, 0.587 and 0.114,
     * so pure red becomes 0.299. brightnessContrast computes (c - 0.5) * contrast + 0.5 +
     * brightness.
     */
    protected ShaderPreprocessing[] getFragmentPreprocessing() {
        switch (colorMode) {
            case Grayscale:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n" +
                                        "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                        "  return vec4(y, y, y, color.a);\n" +
                                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = grayscale(gl_FragColor);")
                };
            // With contrast 370 and brightness 120, a channel maps to 0 at about c = 0.5 - 120.5 /
            // 370 ≈ 0.174. A channel at 0.17 gives -1.6 and a channel at 0.2 gives 9.5, and both
            // are clamped when written. Each channel therefore becomes nearly pure black or white
            // before the grayscale weighting.
            case BlackAndWhite:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n" +
                                        "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                        "  return vec4(y, y, y, color.a);\n" +
                                        "}\n" +
                                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                        "{\n" +
                                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 120.0, 370.0));")
                };
            // For a mid-grey 0.5, brightness 0.3 with contrast 0.9 gives 0.8. After grayscale, the
            // tint multiply gives about (0.59, 0.44, 0.24).
            case Sepia:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n" +
                                        "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                        "  return vec4(y, y, y, color.a);\n" +
                                        "}\n" +
                                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                        "{\n" +
                                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));")
                };
            // A channel at 0.8 becomes (0.3 * 1.3) + 0.5 = 0.89, so values spread away from 0.5.
            case HighContrast:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                        "{\n" +
                                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.3);")
                };
            // A channel at 0.8 becomes (0.3 * 0.8) + 0.5 = 0.74, so values pull toward 0.5.
            case LowContrast:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                        "{\n" +
                                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);")
                };
        }

        // Normal, and any mode without a case, gets no insertions, so the shaders keep their own
        // output.
        return new ShaderPreprocessing[0];
    }

    /**
     * Every shader gets the same colour-mode step except shaderDiffuse, which draws the candles
     * and flames. In LowContrast mode it also subtracts 0.11 from RGB. In Sepia mode it tints the
     * grayscale value without the brightness and contrast step. The props keep the shared step
     * through shaderDiffuseProps.
     */
    @Override
    protected void createShaders() {
        super.createShaders();

        ShaderPreprocessing[] fragmentProcessing = getFragmentPreprocessing();

        shaderClouds = new CloudsShader(null, fragmentProcessing);
        shaderEATColored = new ExternalATColoredShader(null, fragmentProcessing);
        shaderPumpkin = new PumpkinShader(null, fragmentProcessing);
        shaderGround = new GroundShader(null, fragmentProcessing);
        shaderAT = new ATShader(null, fragmentProcessing);
        shaderAltar = new AltarShader(null, fragmentProcessing);
        shaderInner= new InnerShader(null, fragmentProcessing);
        shaderDiffuseProps = new DiffuseShader(null, fragmentProcessing);

        if (colorMode == ColorMode.LowContrast) {
            shaderDiffuse = new DiffuseShader(null, new ShaderPreprocessing[] {
                    new ShaderPreprocessing("/*UNIFORMS*/",
                            "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                    "{\n" +
                                    "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                    "}\n"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8); gl_FragColor.rgb -= 0.11;")
            });
        } else if (colorMode == ColorMode.Sepia) {
            shaderDiffuse = new DiffuseShader(null, new ShaderPreprocessing[] {
                    new ShaderPreprocessing("/*UNIFORMS*/",
                            "vec4 grayscale(in vec4 color) {\n" +
                                    "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                    "  return vec4(y, y, y, color.a);\n" +
                                    "}\n" +
                                    "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                    "{\n" +
                                    "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                    "}\n"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(gl_FragColor);")
            });
        } else
            shaderDiffuse = new DiffuseShader(null, fragmentProcessing);
    }

    /**
     * Returns the fraction of the current 100 ms flicker window that has elapsed, in [0, 1]. When
     * the window runs out, or on the first call while cameraTimer is 0, it restarts the window and
     * draws new nextScale1 and nextScale2 values, so the result falls back to 0. drawFlames uses
     * the result as its phase.
     */
    double getBaseRotation() {
        long now = System.currentTimeMillis();

        if (lastFrameTime == 0)
            lastFrameTime = now;

        if ((cameraTimer == 0 || (now - cameraTimer) > 100)) {
            cameraTimer = now;

            nextScale1 = (float)(Math.random() * 0.3);
            nextScale2 = (float)(Math.random() * 0.3);
        }

        return (now - cameraTimer) / 100.0;
    }

    /**
     * Works like getBaseRotation but with a 250 ms window and cameraTimerFlame. A new
     * nextScaleFlame is drawn at each restart. The result in [0, 1] drives the altar lightmap
     * scale and the interior glow.
     */
    double getLMAlpha() {
        long now = System.currentTimeMillis();

        if (lastFrameTime == 0)
            lastFrameTime = now;

        if ((cameraTimerFlame == 0 || (now - cameraTimerFlame) > 250)) {
            cameraTimerFlame = now;
            nextScaleFlame = (float)(Math.random() * 0.1);
        }

        return (now - cameraTimerFlame) / 250.0;
    }

    /**
     * Reads lastFrameTime before super.onDrawFrame runs, so every elapsed time here is measured
     * since the previous frame.
     */
    @Override
    public void onDrawFrame(GL10 glUnused) {
        if (bAutoRotate) {
            // Scales the impulse by (1 - dt / 600) each frame. At 16 ms frames that factor is
            // about 0.973, so an impulse of 12 falls below 0.2 after about 150 frames, roughly 2.4
            // s, and then snaps to 0. Values of exactly ±1 are left undecayed.
            if (rotationImpulse != 1.0f && rotationImpulse != -1.0f) {
                rotationImpulse = rotationImpulse * (1.0f - (System.currentTimeMillis() - lastFrameTime) / 600.0f);
                if (Math.abs(rotationImpulse) < 0.2f)
                    rotationImpulse = 0.0f;
            }

            if (Math.abs(rotationImpulse) > 50) {
                if (rotationImpulse < 0)
                    rotationImpulse = -50;
                else
                    rotationImpulse = 50;
            }

            // Adds dt / 1000 * impulse * 4 degrees, so an impulse of 12 turns the view at 48
            // degrees per second. The clamp then keeps the yaw within ±50 degrees.
            angleYaw += (System.currentTimeMillis() - lastFrameTime) / 1000.0f * rotationImpulse * 4.0f;
            angleYaw = angleYaw % 360;
            angleYaw = clamp(angleYaw, -50, 50);
            // Zeroing xOffset makes positionCamera use its widest pull-back, placing the camera at
            // y = -47.
            xOffset = 0;
        }

        // Texture reloads happen here, on the drawing thread, before the base frame runs, so the
        // next draw binds the new names.
        if (bReloadPumpkinTextures) {
            unloadTexture(mPumpkinTextureID);
            mPumpkinTextureID = loadETC1Texture("textures/" + pumpkinTexture);
            bReloadPumpkinTextures = false;
        }

        if (bReloadGroundTexture) {
            unloadTexture(mGroundTextureID);
            mGroundTextureID = loadETC1Texture("textures/" + groundTexture);
            bReloadGroundTexture = false;
        }

        if (bReloadCandleTexture) {
            unloadTexture(mCandleTextureID);
            mCandleTextureID = loadTexture("textures/" + candleTexture);
            bReloadCandleTexture = false;
        }

        super.onDrawFrame(glUnused);
    }

    /**
     * Draw order: leaves with culling off, then the opaque scene with back-face culling, then the
     * sky, and finally the flames with blending so they mix over what is already drawn.
     */
    @Override
    protected void drawObjects() {
        double baseRotation = getBaseRotation();
        double lmAlpha = getLMAlpha();

        // Subtracts in the first half of the 250 ms window and adds in the second. With
        // nextScaleFlame 0.08, lmAlpha 0.25 gives 1.28 and lmAlpha 0.75 gives 1.36, with a step at
        // 0.5 from about 1.26 to 1.34.
        float altarScale = (float)((lmAlpha < 0.5 ? -nextScaleFlame : nextScaleFlame) * lmAlpha + 1.3);

        long now = System.currentTimeMillis();

        // All leaves are ticked with the same timestamp so they move in step within a frame.
        for (int i = 0; i < leaves.length; i++)
            leaves[i].tick(now);

        // Clear the color and depth buffers
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT |
                GLES20.GL_DEPTH_BUFFER_BIT );

        // Leaves are flat and spin, so both faces must be drawn.
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Wraps to 0 once past 1 rather than subtracting 1, so the small overshoot is dropped.
        leafRotation += (System.currentTimeMillis() - lastFrameTime) / LEAVES_SPEED;
        if (leafRotation > 1.0f)
            leafRotation = 0.0f;

        if (bLeaves) {
            shaderEATColored.use();

            for (int i = 0; i < leaves.length; i++) {
                GLES20.glUniform4f(shaderEATColored.uBlendColor, 1.0f, 1.0f, 1.0f, 1.0f);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, leaves[i].getDiffuseTexture());
                GLES20.glUniform1i(shaderEATColored.sTexture, 0);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, leaves[i].getAlphaTexture());
                GLES20.glUniform1i(shaderEATColored.sAlpha, 1);

                // Darkens a leaf by its distance from the Z axis in the XY plane. At (60, 80) the
                // distance is 100 and dimm is 1 - 100 / 120 ≈ 0.17. At 120 or more it reaches 0 or
                // below.
                float dimm = (float)(1.0f - Math.sqrt(leaves[i].getCurrentPoint().x * leaves[i].getCurrentPoint().x +
                                                      leaves[i].getCurrentPoint().y * leaves[i].getCurrentPoint().y) / 120.0);
                GLES20.glUniform4f(shaderEATColored.uBlendColor, dimm, dimm, dimm, 1.0f);

                // Offsetting the X and Y angles by 30 and 50 degrees per index keeps the leaves
                // from spinning in unison.
                drawLeaf(fmLeaf,
                        leaves[i].getCurrentPoint().x,
                        leaves[i].getCurrentPoint().y,
                        leaves[i].getCurrentPoint().z,
                        leafRotation * 360.0f + i * 30.0f,
                        leafRotation * 360.0f + i * 50.0f,
                        leafRotation * 360.0f,
                        leaves[i].getScale()
                        );
            }
        }

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        // The leaf pass leaves its VBOs bound. The remaining models pass client-side buffers to
        // glVertexAttribPointer, which needs no array buffer bound.
        unbindBuffers();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        shaderPumpkin.use();
        setTexture2D(0, mPumpkinTextureID, shaderPumpkin.getSTexture());
        drawPumpkin();

        shaderInner.use();
        setTexture2D(0, mInnerTextureID, shaderInner.getsTexture());
        // With lmAlpha 0.75 and nextScaleFlame 0.08 this gives 1.12, and with lmAlpha 0.25 it
        // gives 0.96, so the interior glow pulses around 1.
        GLES20.glUniform1f(shaderInner.getTime(), (float)(lmAlpha * (lmAlpha < 0.5 ? -nextScaleFlame : nextScaleFlame) * 2 + 1));
        drawInner();

        shaderAT.use();
        setTexture2D(0, mBranchesTextureID, shaderAT.getsTexture());
        drawBranches(modelBranches);

        shaderDiffuse.use();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCandleTextureID);
        setTexture2D(0, mCandleTextureID, shaderDiffuse.getSTexture());
        drawCandles();

        shaderAltar.use();
        setTexture2D(0, mAltarTextureID, shaderAltar.getsTexture());
        setTexture2D(1, mAltarLMTextureID, shaderAltar.getsLM());
        GLES20.glUniform1f(shaderAltar.getfTime(), altarScale);
        drawAltar();
        shaderDiffuseProps.use();
        setTexture2D(0, mStuffTextureID, shaderDiffuseProps.getSTexture());
        drawProps();

        shaderGround.use();
        setTexture2D(0, mGroundTextureID, shaderGround.getsTexture());
        setTexture2D(1, mGroundLMTextureID, shaderGround.getsLM());
        drawGround();

        // The sky goes on texture unit 0 and the cloud layer on unit 1. The cloud offset advances
        // below and is passed to drawClouds.
        shaderClouds.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSkyTextureID);
        GLES20.glUniform1i(shaderClouds.msTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCloudsTextureID);
        GLES20.glUniform1i(shaderClouds.sClouds, 1);
        GLES20.glUniform1f(shaderClouds.starsCoeff, 3.0f);
        cloudsPosition += (System.currentTimeMillis() - lastFrameTime) / CLOUDS_SPEED;
        if (cloudsPosition > 1.0f)
            cloudsPosition = 0.0f;
        drawClouds(cloudsPosition);

        // The flames are drawn last. GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects the flame colour
        // to be already scaled by its alpha. Blending is switched off again afterwards so later
        // passes start opaque.
        shaderDiffuse.use();
        setTexture2D(0, mFlameTextureID, shaderDiffuse.getSTexture());
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawFlames((float)baseRotation);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Vertices are interleaved as 5 floats (x, y, z, u, v), giving a 20-byte stride. position(3)
     * moves the buffer start to the first u so the same buffer feeds both attributes.
     */
    @Override
    protected void prepareBuffer(ModelContainer model) {
        model.getBuffer().position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false,
                5 * 4, model.getBuffer());
        GLES20.glEnableVertexAttribArray(maPositionHandle);

        model.getBuffer().position(3);
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false,
                5 * 4, model.getBuffer());
        GLES20.glEnableVertexAttribArray(maTextureHandle);
    }

    /**
     * Same layout as the override, but with attribute handles from a specific shader instead of
     * the base handles.
     */
    protected void prepareBuffer(ModelContainer model, int handleCoords, int handleTexture) {
        model.getBuffer().position(0);
        GLES20.glVertexAttribPointer(handleCoords, 3, GLES20.GL_FLOAT, false,
                5 * 4, model.getBuffer());
        GLES20.glEnableVertexAttribArray(handleCoords);

        model.getBuffer().position(3);
        GLES20.glVertexAttribPointer(handleTexture, 2, GLES20.GL_FLOAT, false,
                5 * 4, model.getBuffer());
        GLES20.glEnableVertexAttribArray(handleTexture);
    }

    /**
     * Uses byte offsets into the bound VBO: position at 0 and texture coordinates at 12.
     * setRotateM with angle 0 writes an identity matrix. The order translate, then rotate X, Y, Z,
     * then scale spins each leaf about its own origin at its spline point.
     */
    protected void drawLeaf(FullModel model, float x, float y, float z, float xAngle, float yAngle, float zAngle, float scale) {
        bindBuffers(model);

        GLES20.glEnableVertexAttribArray(shaderEATColored.aPosition);
        GLES20.glEnableVertexAttribArray(shaderEATColored.aTextureCoord);
        GLES20.glVertexAttribPointer(shaderEATColored.aPosition, 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
        GLES20.glVertexAttribPointer(shaderEATColored.aTextureCoord, 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mMMatrix, 0, x, y, z);
        rotateMatrix(mMMatrix, 0, xAngle, 1.0f, 0.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, yAngle, 0.0f, 1.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, zAngle, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(mMMatrix, 0, scale, scale, scale);

        // Builds MVP = projection * view * model, which every draw method repeats.
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderEATColored.uMVPMatrix, 1, false, mMVPMatrix, 0);

        // The index count is three times numTriangles. A 100-triangle leaf draws 300
        // unsigned-short indices from the bound element buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.numTriangles * 3,
                GLES20.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    /**
     * The model matrix ends up as identity, so the hemisphere sits at the origin and only the view
     * and projection move it. The scrolling comes from fOffset in the shader.
     */
    protected void drawClouds(float offset) {
        prepareBuffer(modelSphere, shaderClouds.maPositionHandle, shaderClouds.maTextureHandle);

        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniform1f(shaderClouds.fOffset, offset);

        GLES20.glUniformMatrix4fv(shaderClouds.muMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelSphere.getNumPolys());

        checkGlError("glDrawArrays");
    }

    /**
     * The new array's content does not matter, because setRotateM with angle 0 overwrites it with
     * identity. The altar is therefore drawn at its model coordinates.
     */
    protected void drawAltar() {
        prepareBuffer(modelAltar, shaderAltar.getaPosition(), shaderAltar.getaTextureCoord());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderAltar.getuMVPMatrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelAltar.getNumPolys());

        checkGlError("glDrawArrays");
    }

    /**
     * Uses the props shader's own attribute and matrix handles, which differ from the handles of
     * shaderDiffuse.
     */
    protected void drawProps() {
        modelProps.getBuffer().position(0);
        GLES20.glVertexAttribPointer(shaderDiffuseProps.getRm_Vertex(), 3, GLES20.GL_FLOAT, false,
                5 * 4, modelProps.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderDiffuseProps.getRm_Vertex());

        modelProps.getBuffer().position(3);
        GLES20.glVertexAttribPointer(shaderDiffuseProps.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false,
                5 * 4, modelProps.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderDiffuseProps.getRm_TexCoord0());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderDiffuseProps.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelProps.getNumPolys());

        checkGlError("glDrawArrays");
    }

    /**
     * Draws one candle mesh twice, translated to the left and right positions of the active setup.
     */
    protected void drawCandles() {
        modelCandle.getBuffer().position(0);
        GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false,
                5 * 4, modelCandle.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());

        modelCandle.getBuffer().position(3);
        GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false,
                5 * 4, modelCandle.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mMMatrix, 0, arrSetups[currentSetup].getLeftCandlePos()[0],
                arrSetups[currentSetup].getLeftCandlePos()[1],
                arrSetups[currentSetup].getLeftCandlePos()[2]);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelCandle.getNumPolys());

        checkGlError("glDrawArrays");

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mMMatrix, 0, arrSetups[currentSetup].getRightCandlePos()[0],
                arrSetups[currentSetup].getRightCandlePos()[1],
                arrSetups[currentSetup].getRightCandlePos()[2]);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelCandle.getNumPolys());

        checkGlError("glDrawArrays");
    }

    /**
     * The phase comes from getBaseRotation in [0, 1]. Below 0.5 the height scale is 1.2 - phase *
     * amplitude, and above it is 1.2 + phase * amplitude. With amplitude 0.2, phase 0.3 gives 1.14
     * and phase 0.8 gives 1.36. The overall range is about 1.05 to 1.5.
     */
    protected void drawFlames(float function) {
        float scaleZLeft;
        float scaleZRight;
        if (function < 0.5) {
            scaleZLeft = function * -nextScale1 + 1.2f;
            scaleZRight = function * -nextScale2 + 1.2f;
        } else {
            scaleZLeft = function * nextScale1 + 1.2f;
            scaleZRight = function * nextScale2 + 1.2f;
        }

        modelFlame.getBuffer().position(0);
        GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false,
                5 * 4, modelFlame.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());

        modelFlame.getBuffer().position(3);
        GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false,
                5 * 4, modelFlame.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mMMatrix, 0, arrSetups[currentSetup].getLeftFlamePos()[0],
                arrSetups[currentSetup].getLeftFlamePos()[1],
                arrSetups[currentSetup].getLeftFlamePos()[2]);
        // positionCamera rotates the view by angleYaw about Z. Rotating by -angleYaw here cancels
        // that rotation, so each flame keeps facing the camera while the scene turns.
        Matrix.rotateM(mMMatrix, 0, -angleYaw, 0, 0, 1.0f);
        // Only Z is scaled, which is the up axis in positionCamera, so the flame stretches in
        // height.
        Matrix.scaleM(mMMatrix, 0, 1.0f, 1.0f, scaleZLeft);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelFlame.getNumPolys());

        checkGlError("glDrawArrays");

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.translateM(mMMatrix, 0, arrSetups[currentSetup].getRightFlamePos()[0],
                arrSetups[currentSetup].getRightFlamePos()[1],
                arrSetups[currentSetup].getRightFlamePos()[2]);
        Matrix.rotateM(mMMatrix, 0, -angleYaw, 0, 0, 1.0f);
        Matrix.scaleM(mMMatrix, 0, 1.0f, 1.0f, scaleZRight);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelFlame.getNumPolys());

        checkGlError("glDrawArrays");
    }



    /**
     * Uses the interior that matches the pumpkin drawn by drawPumpkin.
     */
    protected void drawInner() {
        prepareBuffer(modelsInner[currentPumpkin], shaderInner.getaPosition(), shaderInner.getaTextureCoord());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderInner.getuMVPMatrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelsInner[currentPumpkin].getNumPolys());

        checkGlError("glDrawArrays");
    }

    protected void drawGround() {
        modelGround.getBuffer().position(0);
        GLES20.glVertexAttribPointer(shaderGround.getaPosition(), 3, GLES20.GL_FLOAT, false,
                5 * 4, modelGround.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderGround.getaPosition());

        modelGround.getBuffer().position(3);
        GLES20.glVertexAttribPointer(shaderGround.getaTextureCoord(), 2, GLES20.GL_FLOAT, false,
                5 * 4, modelGround.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderGround.getaTextureCoord());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderGround.getuMVPMatrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelGround.getNumPolys());

        checkGlError("glDrawArrays");
    }

    /**
     * Only the attribute pointers come from the argument. The vertex count always comes from
     * modelBranches.
     */
    protected void drawBranches(ModelContainer model) {
        model.getBuffer().position(0);
        GLES20.glVertexAttribPointer(shaderAT.getaPosition(), 3, GLES20.GL_FLOAT, false,
                5 * 4, model.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderAT.getaPosition());

        model.getBuffer().position(3);
        GLES20.glVertexAttribPointer(shaderAT.getaTextureCoord(), 2, GLES20.GL_FLOAT, false,
                5 * 4, model.getBuffer());
        GLES20.glEnableVertexAttribArray(shaderAT.getaTextureCoord());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderAT.getuMVPMatrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelBranches.getNumPolys());

        checkGlError("glDrawArrays");
    }

    /**
     * Pumpkin vertices are 8 floats (32 bytes): position at 0, texture coordinates at 3 and normal
     * at 5. The shader receives the view matrix separately, in addition to MVP.
     */
    protected void drawPumpkin() {
        modelsPumpkin[currentPumpkin].getBuffer().position(0);
        GLES20.glVertexAttribPointer(shaderPumpkin.getRm_Vertex(), 3, GLES20.GL_FLOAT, false,
                8 * 4, modelsPumpkin[currentPumpkin].getBuffer());
        GLES20.glEnableVertexAttribArray(shaderPumpkin.getRm_Vertex());

        modelsPumpkin[currentPumpkin].getBuffer().position(5);
        GLES20.glVertexAttribPointer(shaderPumpkin.getRm_Normal(), 3, GLES20.GL_FLOAT, false,
                8 * 4, modelsPumpkin[currentPumpkin].getBuffer());
        GLES20.glEnableVertexAttribArray(shaderPumpkin.getRm_Normal());

        modelsPumpkin[currentPumpkin].getBuffer().position(3);
        GLES20.glVertexAttribPointer(shaderPumpkin.getATextureCoord(), 2, GLES20.GL_FLOAT, false,
                8 * 4, modelsPumpkin[currentPumpkin].getBuffer());
        GLES20.glEnableVertexAttribArray(shaderPumpkin.getATextureCoord());

        mMMatrix = new float[16];
        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(shaderPumpkin.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(shaderPumpkin.getView_matrix(), 1, false, mVMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, modelsPumpkin[currentPumpkin].getNumPolys());

        checkGlError("glDrawArrays");
    }

    /**
     * The eye is at (0, -32 - d, 10) looking toward (0, 1, 0) with Z up, where d = |xOffset - 0.5|
     * * 30. An xOffset of 0.5 gives y = -32, while 0 or 1 gives y = -47. The view is then rotated
     * about Z by angleYaw, which orbits the scene around its vertical axis.
     */
    @Override
    protected void positionCamera() {
        float xCamDelta = Math.abs((xOffset - 0.5f) * 30.0f);

        Matrix.setLookAtM(mVMatrix, 0, 0,
                -32 - xCamDelta, 10,
                0, 1.0f, 0,
                0, 0, 1.0f);
        Matrix.rotateM(mVMatrix, 0, angleYaw, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Both branches use a frustum of ±ratio by ±1. Landscape uses near 4, so a 1920x1080 surface
     * sees about 28 degrees vertically. Portrait uses near 1.75, so a 1080x1920 surface sees about
     * 59 degrees vertically, which widens the view on tall screens.
     */
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        super.onSurfaceChanged(glUnused, width, height);

        final float zNear = 4.0f;
        final float zFar = 310.0f;

        if (width > height) {
            float ratio = (float) width / height;
            Matrix.frustumM(mProjMatrix, 0, -ratio, ratio, -1, 1, zNear, zFar);
        } else {
            final float ratio = (float) width / height;
            Matrix.frustumM(mProjMatrix, 0, -ratio, ratio, -1, 1, 1.75f, zFar);
        }

        GLES20.glClearColor(0, 0, 0, 1);
    }

    /**
     * Applies only when auto-rotation is off. The yaw becomes (xOffset - 0.5) * 100 *
     * rotationDirection, so the page offset range 0 to 1 maps to -50 to 50 degrees. For example,
     * 0.8 gives 30 degrees when rotationDirection is 1.
     */
    @Override
    public void setXOffset(float xOffset) {
        if (!bAutoRotate) {
            super.setXOffset(xOffset);

            angleYaw = (xOffset - 0.5f) * 100.0f * rotationDirection;
        }
    }

    /**
     * Reloads the textures and altar model right away instead of setting a flag, so it must run
     * where the GL context is current. The setup index must be 0 or 1.
     */
    public void setCurrentSetup(int setup) {
        currentSetup = setup;
        unloadTexture(mAltarTextureID);
        unloadTexture(mAltarLMTextureID);
        unloadTexture(mGroundLMTextureID);
        mAltarTextureID = loadETC1Texture("textures/" + arrSetups[currentSetup].getTextureName());
        mAltarLMTextureID = loadETC1Texture("textures/" + arrSetups[currentSetup].getLightmapName());
        mGroundLMTextureID = loadETC1Texture("textures/" + arrSetups[currentSetup].getGroundLMName());

        modelAltar = new ModelContainer(mContext, "models/" + arrSetups[currentSetup].getModelName());
    }

    /**
     * No reload is needed. Both meshes are already loaded, and the next frame simply reads the new
     * index.
     */
    public void setCurrentPumpkin(int pumpkin) {
        currentPumpkin = pumpkin;
    }

    /**
     * Only records the name. The texture swap happens at the start of the next onDrawFrame.
     */
    public void setPumpkinTexture(String name) {
        pumpkinTexture = name;
        bReloadPumpkinTextures = true;
    }

    public void setGroundTexture(String name) {
        groundTexture = name;
        bReloadGroundTexture = true;
    }

    public void setCandleTexture(String name) {
        candleTexture = name;
        bReloadCandleTexture = true;
    }

    public void setAutoRotate(boolean bValue) {
        bAutoRotate = bValue;
    }

    /**
     * Only the sign of dx matters: negative dx sets the impulse to +12 * rotationDirection,
     * otherwise -12 * rotationDirection. onDrawFrame then decays the impulse back toward zero.
     */
    public void changeSpeed(float dx) {
        if (bAutoRotate) {
            if (dx < 0.0f)
                rotationImpulse = (rotationDirection * 12);
            else
                rotationImpulse = (rotationDirection * -12);
        }
    }

    public void setLeaves(Boolean bValue) {
        bLeaves = bValue;
    }

    /**
     * The blend equation becomes src * dst + dst * src = 2 * src * dst. A vignette texel of 0.5
     * leaves the scene unchanged, and 0.25 halves it.
     */
    @Override
    protected void drawVignette() {
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_SRC_COLOR);

        super.drawVignette();
    }

    /**
     * Takes effect only when createShaders next runs.
     */
    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }
}
