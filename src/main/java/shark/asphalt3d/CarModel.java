/*
 * Loads one car's body mesh, optional wheel mesh and textures, and draws them under a caller-given
 * model matrix, with optional lamp sprites. The constructor turns a stats row and a four-entry
 * trim row into pivot, lamp and collision arrays. Draw builds each part's matrix in the shared
 * static temporaries, renders it, and restores the layout transform, adding the trim values into
 * two GameScreen totals on the way.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

final class CarModel {
	public final void draw(PrimitiveBatch primitiveBatch,
			AffineTrans modelMat, int wheelTurn, int wheelPitch) {
		// tmpA keeps what the layout returned on entry and is set back on exit. The static
		// temporaries are shared by every CarModel, so draw calls must not nest.
		tmpA = primitiveBatch.layout.getAffineTrans();
		tmpB.setIdentity();
		tmpB.set(tmpA);
		tmpB.mul(modelMat);
		if (hasWheels) {
			tmpD.setIdentity();
			tmpD.rotationY(wheelTurn);
			// First wheel: the pivot's x is negated to place it opposite the second wheel, and
			// only this wheel gets the extra fixed Z rotation.
			tmpD.m03 = -wheelPivot[0];
			tmpD.m13 = wheelPivot[1];
			tmpD.m23 = wheelPivot[2];
			tmpC.set(tmpB);
			tmpC.mul(tmpD);
			tmpE.setIdentity();
			tmpE.rotationZ(1980);
			tmpC.mul(tmpE);
			tmpE.setIdentity();
			tmpE.rotationX(wheelPitch);
			tmpC.mul(tmpE);
			tmpC.mul(SCALE_MATRIX);
			primitiveBatch.layout.setAffineTrans(tmpC);
			primitiveBatch.renderer.renderFigure(wheelFigure, 0, 0,
					primitiveBatch.layout, primitiveBatch.effect);
			tmpD.setIdentity();
			tmpD.rotationY(wheelTurn);
			tmpD.m03 = wheelPivot[0];
			tmpD.m13 = wheelPivot[1];
			tmpD.m23 = wheelPivot[2];
			tmpC.set(tmpB);
			tmpC.mul(tmpD);
			tmpE.setIdentity();
			// Angles wrap at 4096 in this library, so this pitches the second wheel by minus
			// wheelPitch.
			tmpE.rotationX(4096 - wheelPitch);
			tmpC.mul(tmpE);
			tmpC.mul(SCALE_MATRIX);
			primitiveBatch.layout.setAffineTrans(tmpC);
			primitiveBatch.renderer.renderFigure(wheelFigure, 0, 0,
					primitiveBatch.layout, primitiveBatch.effect);
			GameScreen.trimTotalA += trimOffsets[2] << 1;
			GameScreen.trimTotalB += trimOffsets[3] << 1;
		}
		// tmpC keeps the unscaled matrix because tmpB is scaled in place next; lamp vertices are
		// in unscaled model units, so the layout is switched to tmpC before they are added.
		tmpC.set(tmpB);
		tmpB.mul(SCALE_MATRIX);
		primitiveBatch.layout.setAffineTrans(tmpB);
		primitiveBatch.renderer.renderFigure(bodyFigure, 0, 0,
				primitiveBatch.layout, primitiveBatch.effect);
		primitiveBatch.layout.setAffineTrans(tmpC);
		GameScreen.trimTotalA += trimOffsets[0];
		GameScreen.trimTotalB += trimOffsets[1];
		// Each lamp is drawn as a left point and its x-mirrored twin built in the constructor.
		if (lightMode != 0) {
			primitiveBatch.effect.setTransparency(true);
			primitiveBatch.setTexture(lightTexture);
			primitiveBatch.begin(83886080, 12368);
			if ((lightMode & 0x1) != 0) {
				primitiveBatch.addVertex(frontLights[0],
						frontLights[1], frontLights[2]);
				primitiveBatch.addTexCoords(64, 64, 0, 31, 0, 63, 31, 0);
				primitiveBatch.addVertex(frontLights[3],
						frontLights[4], frontLights[5]);
				primitiveBatch.addTexCoords(64, 64, 0, 31, 0, 63, 31, 0);
			}
			if ((lightMode & 0x2) != 0) {
				primitiveBatch.addVertex(brakeLights[0],
						brakeLights[1], brakeLights[2]);
				primitiveBatch.addTexCoords(32, 32, 0, 0, 0, 31, 31, 0);
				primitiveBatch.addVertex(brakeLights[3],
						brakeLights[4], brakeLights[5]);
				primitiveBatch.addTexCoords(32, 32, 0, 0, 0, 31, 31, 0);
			}
			primitiveBatch.render();
			primitiveBatch.effect.setTransparency(false);
		}
		primitiveBatch.layout.setAffineTrans(tmpA);
	}


	/**
	 * Bit flags read by draw: 0x1 adds the front lamps, 0x2 the brake lamps, and 0 skips the lamp
	 * pass.
	 */
	public byte lightMode;
	/**
	 * Entries 0 and 1 are added once per draw; entries 2 and 3 are added doubled, only when wheels
	 * exist.
	 */
	public int[] trimOffsets;
	private boolean hasWheels;
	public String modelName;
	public String driverName;
	public int[] frontLights;
	public int[] brakeLights;
	public int[] wheelPivot;
	public int[] collisionSize;
	public Figure bodyFigure;
	public Figure wheelFigure;
	public Texture[] textures;
	private static boolean texturesLoaded = false;
	public static AffineTrans tmpA;
	public static AffineTrans tmpB;
	public static AffineTrans tmpC;
	public static AffineTrans tmpD;
	public static AffineTrans tmpE;
	public static Texture lightTexture;
	/**
	 * Multiplied in last, so it scales the figure but not the wheel pivot offsets applied before
	 * it.
	 */
	public static AffineTrans SCALE_MATRIX
			= new AffineTrans(3276, 0, 0, 0, 0, 3276, 0, 0, 0, 0, 3276, 0);

	/**
	 * stats needs at least 15 entries and trim at least four; any exception, such as a missing
	 * resource, is only printed and leaves the later fields unset.
	 */
	public CarModel(String carName, String driver, int[] stats,
			boolean hasWheels, int[] trim) {
		try {
			trimOffsets = new int[4];
			trimOffsets[0] = trim[0];
			trimOffsets[1] = trim[1];
			trimOffsets[2] = trim[2];
			trimOffsets[3] = trim[3];
			modelName = carName;
			driverName = driver;
			this.hasWheels = hasWheels;
			lightMode = 0;
			wheelPivot = new int[3];
			collisionSize = new int[3];
			frontLights = new int[6];
			brakeLights = new int[6];
			for (int i = 0; i < 3; i++) {
				wheelPivot[i] = stats[i];
				collisionSize[i] = stats[12 + i];
				frontLights[i] = stats[3 + i];
				frontLights[i + 3] = stats[3 + i];
				brakeLights[i] = stats[6 + i];
				brakeLights[i + 3] = stats[6 + i];
			}
			// Entries 3..5 start as copies of 0..2. For rgt, the scaled front lamp {-22, 18, 89}
			// becomes {-22, 18, 89, 22, 18, 89}.
			frontLights[3] = -frontLights[3];
			brakeLights[3] = -brakeLights[3];
			bodyFigure = new Figure("/Cars/" + modelName + ".mbac");
			textures = new Texture[2];
			textures[0] = new Texture("/Cars/" + modelName + ".bmp", true);
			bodyFigure.setTexture(textures[0]);
			if (this.hasWheels) {
				wheelFigure = new Figure("/Cars/" + modelName + "_wheel.mbac");
				textures[1] = new Texture("/Cars/"
						+ modelName + "_wheel.bmp", true);
				wheelFigure.setTexture(textures[1]);
			}
			// Only the first constructor creates the shared temporaries and light texture, so at
			// least one CarModel must exist before draw.
			if (!texturesLoaded) {
				tmpA = new AffineTrans();
				tmpB = new AffineTrans();
				tmpC = new AffineTrans();
				tmpD = new AffineTrans();
				tmpE = new AffineTrans();
				lightTexture = new Texture("/Res/CarLight.bmp", true);
				texturesLoaded = true;
			}
		} catch (Exception exception) {
			System.out.println("!!!exception!!! l01");
		}
	}
}
