/*
 * Batches render data for one Graphics3D.renderPrimitives call: begin sets the primitive type and
 * flags and rewinds the write cursors, the add methods append vertex coordinates, texture
 * coordinates and attributes, render counts primitives from the vertex total and draws them, and
 * flush pushes the renderer's output. The coordinate, texture and attribute arrays are static, so
 * every instance writes into the same storage and a batch must be rendered before another begins
 * filling. Callers keep each batch within 1200 vertices, 2400 texture ints and 32 attributes, as
 * the add methods write without checking room.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

final class PrimitiveBatch {

  public Graphics3D renderer;
  public Effect3D effect;
  public FigureLayout layout;
  
  /**
   * The shared arrays are allocated by the first instance only; later instances reuse them.
   */
  public PrimitiveBatch() {
    this.renderer = new Graphics3D();
    this.effect = new Effect3D(null, 0, false, null);
    this.layout = new FigureLayout(null, 2048, 2048, 0, 0);
    if (vertexCoords == null) {
      vertexCoords = new int[MAX_VERTICES * 3];
      texCoords = new int[MAX_VERTICES * 2];
      attributes = new int[32];
    }
    primitives = 0;
    vertexIndex = 0;
    texIndex = 0;
    texture = null;
  }

  public final void begin(int type, int mode) {
    primitiveType = type;
    renderFlags = mode;
    primitives = 0;
    vertexIndex = 0;
    texIndex = 0;
    attrIndex = 0;
    empty = true;
    offsetX = 0;
    offsetY = 0;
  }

  public final void render() {
    // primitives holds the primitive count. empty is cleared even when nothing is drawn, so the
    // next flush still reaches the renderer.
    primitives = primitiveCount(vertexIndex);
    empty = false;
    if (primitives == 0)
      return;
    // renderPrimitives receives at most 255 primitives; vertices past that count are not drawn.
    if (primitives > 255)
      primitives = 255;
    renderer.renderPrimitives(texture, offsetX, offsetY, layout, effect,
        primitiveType | renderFlags, primitives,
        vertexCoords, normals, texCoords, attributes);
  }

  /**
   * Skips the renderer flush only between begin and the next render, so a batch begun but never
   * rendered is not flushed.
   */
  public final void flush() {
    if (empty)
      return;
    renderer.flush();
  }

  /**
   * Appends one quad: four xyz vertices (12 ints) and four uv pairs (8 ints), read from the given
   * offsets.
   */
  public final void addQuadVertices(int[] src, int srcOff, int[] uvSrc, int uvOff) {
    System.arraycopy(src, srcOff, vertexCoords, vertexIndex, 12);
    System.arraycopy(uvSrc, uvOff, texCoords, texIndex, 8);
    vertexIndex += 12;
    texIndex += 8;
  }

  // Splits one textured quad into columns x rows smaller quads using 8-bit fixed-point interpolation.
  public final void addGridPatch(int[] src, int srcOff, int[] uvSrc, int uvOff,
                                 int columns, int rows) {
    // Appends columns * rows quads, 12 coordinate and 8 texture ints each; a zero or negative
    // count adds nothing, and a 1 by 1 grid copies the quad unchanged.
    if (columns < 1 || rows < 1)
      return;
    if (columns == 1 && rows == 1) {
      addQuadVertices(src, srcOff, uvSrc, uvOff);
      return;
    }
    // Corners are read in order 0, 1, 2, 3; columns advance along the edges from corner 0 to 3 and
    // from corner 1 to 2, and rows split each strip between those edges.
    int x0 = src[srcOff + 0 + 0];
    int y0 = src[srcOff + 0 + 1];
    int z0 = src[srcOff + 0 + 2];
    int x1 = src[srcOff + 3 + 0];
    int y1 = src[srcOff + 3 + 1];
    int z1 = src[srcOff + 3 + 2];
    int x2 = src[srcOff + 6 + 0];
    int y2 = src[srcOff + 6 + 1];
    int z2 = src[srcOff + 6 + 2];
    int x3 = src[srcOff + 9 + 0];
    int y3 = src[srcOff + 9 + 1];
    int z3 = src[srcOff + 9 + 2];
    int u0 = uvSrc[uvOff + 0 + 0];
    int v0 = uvSrc[uvOff + 0 + 1];
    int u1 = uvSrc[uvOff + 2 + 0];
    int v1 = uvSrc[uvOff + 2 + 1];
    int u2 = uvSrc[uvOff + 4 + 0];
    int v2 = uvSrc[uvOff + 4 + 1];
    int u3 = uvSrc[uvOff + 6 + 0];
    int v3 = uvSrc[uvOff + 6 + 1];
    // Steps are kept in 8.8 fixed point so fractions add up across columns: x0 0 and x3 101 with 2
    // columns give a step of 25856 / 2 = 12928, so the first column ends at 12928 >> 8 = 50.
    // Differences must stay below 2^23 in magnitude for the shift to fit an int.
    int leftStepX = ((x3 - x0) << 8) / columns;
    int leftStepY = ((y3 - y0) << 8) / columns;
    int leftStepZ = ((z3 - z0) << 8) / columns;
    int rightStepX = ((x2 - x1) << 8) / columns;
    int rightStepY = ((y2 - y1) << 8) / columns;
    int rightStepZ = ((z2 - z1) << 8) / columns;
    int leftStepU = ((u3 - u0) << 8) / columns;
    int leftStepV = ((v3 - v0) << 8) / columns;
    int rightStepU = ((u2 - u1) << 8) / columns;
    int rightStepV = ((v2 - v1) << 8) / columns;
    int leftAccX = 0;
    int leftAccY = 0;
    int leftAccZ = 0;
    int leftAccU = 0;
    int leftAccV = 0;
    int rightAccX = 0;
    int rightAccY = 0;
    int rightAccZ = 0;
    int rightAccU = 0;
    int rightAccV = 0;
    for (int column = 0; column < columns; column++) {
      int leftX = x0 + (leftAccX >> 8);
      int leftY = y0 + (leftAccY >> 8);
      int leftZ = z0 + (leftAccZ >> 8);
      uvA[0] = u0 + (leftAccU >> 8);
      uvA[1] = v0 + (leftAccV >> 8);
      int nextLeftX, nextLeftY, nextLeftZ, nextRightX, nextRightY, nextRightZ;
      // The last column takes corners 3 and 2 exactly, so rounding leaves no gap at the far edge
      // of the patch.
      if (column == columns - 1) {
        nextLeftX = x3;
        nextLeftY = y3;
        nextLeftZ = z3;
        uvC[0] = u3;
        uvC[1] = v3;
        nextRightX = x2;
        nextRightY = y2;
        nextRightZ = z2;
        uvD[0] = u2;
        uvD[1] = v2;
      } else {
        nextLeftX = x0 + ((leftAccX + leftStepX) >> 8);
        nextLeftY = y0 + ((leftAccY + leftStepY) >> 8);
        nextLeftZ = z0 + ((leftAccZ + leftStepZ) >> 8);
        uvC[0] = u0 + ((leftAccU + leftStepU) >> 8);
        uvC[1] = v0 + ((leftAccV + leftStepV) >> 8);
        nextRightX = x1 + ((rightAccX + rightStepX) >> 8);
        nextRightY = y1 + ((rightAccY + rightStepY) >> 8);
        nextRightZ = z1 + ((rightAccZ + rightStepZ) >> 8);
        uvD[0] = u1 + ((rightAccU + rightStepU) >> 8);
        uvD[1] = v1 + ((rightAccV + rightStepV) >> 8);
      }
      int rightX = x1 + (rightAccX >> 8);
      int rightY = y1 + (rightAccY >> 8);
      int rightZ = z1 + (rightAccZ >> 8);
      uvB[0] = u1 + (rightAccU >> 8);
      uvB[1] = v1 + (rightAccV >> 8);
      // Row steps run across the column from its point on the 0-3 edge to its point on the 1-2
      // edge, on both the current and the next line.
      int topStepX = ((rightX - leftX) << 8) / rows;
      int topStepY = ((rightY - leftY) << 8) / rows;
      int topStepZ = ((rightZ - leftZ) << 8) / rows;
      int topStepU = ((uvB[0] - uvA[0]) << 8) / rows;
      int topStepV = ((uvB[1] - uvA[1]) << 8) / rows;
      int bottomStepX = ((nextRightX - nextLeftX) << 8) / rows;
      int bottomStepY = ((nextRightY - nextLeftY) << 8) / rows;
      int bottomStepZ = ((nextRightZ - nextLeftZ) << 8) / rows;
      int bottomStepU = ((uvD[0] - uvC[0]) << 8) / rows;
      int bottomStepV = ((uvD[1] - uvC[1]) << 8) / rows;
      int topAccX = 0;
      int topAccY = 0;
      int topAccZ = 0;
      int topAccU = 0;
      int topAccV = 0;
      int bottomAccX = 0;
      int bottomAccY = 0;
      int bottomAccZ = 0;
      int bottomAccU = 0;
      int bottomAccV = 0;
      // Each sub-quad is written current-start, current-next, next-line-next, next-line-start,
      // matching the corner order of the source quad; this loop writes every row but the last.
      for (int row = 0; row < rows - 1; row++) {
        vertexCoords[vertexIndex + 0] = leftX + (topAccX >> 8);
        vertexCoords[vertexIndex + 1] = leftY + (topAccY >> 8);
        vertexCoords[vertexIndex + 2] = leftZ + (topAccZ >> 8);
        texCoords[texIndex + 0] = uvA[0] + (topAccU >> 8);
        texCoords[texIndex + 1] = uvA[1] + (topAccV >> 8);
        vertexCoords[vertexIndex + 3] = leftX + ((topAccX + topStepX) >> 8);
        vertexCoords[vertexIndex + 4] = leftY + ((topAccY + topStepY) >> 8);
        vertexCoords[vertexIndex + 5] = leftZ + ((topAccZ + topStepZ) >> 8);
        texCoords[texIndex + 2] = uvA[0] + ((topAccU + topStepU) >> 8);
        texCoords[texIndex + 3] = uvA[1] + ((topAccV + topStepV) >> 8);
        vertexCoords[vertexIndex + 6] = nextLeftX + ((bottomAccX + bottomStepX) >> 8);
        vertexCoords[vertexIndex + 7] = nextLeftY + ((bottomAccY + bottomStepY) >> 8);
        vertexCoords[vertexIndex + 8] = nextLeftZ + ((bottomAccZ + bottomStepZ) >> 8);
        texCoords[texIndex + 4] = uvC[0] + ((bottomAccU + bottomStepU) >> 8);
        texCoords[texIndex + 5] = uvC[1] + ((bottomAccV + bottomStepV) >> 8);
        vertexCoords[vertexIndex + 9] = nextLeftX + (bottomAccX >> 8);
        vertexCoords[vertexIndex + 10] = nextLeftY + (bottomAccY >> 8);
        vertexCoords[vertexIndex + 11] = nextLeftZ + (bottomAccZ >> 8);
        texCoords[texIndex + 6] = uvC[0] + (bottomAccU >> 8);
        texCoords[texIndex + 7] = uvC[1] + (bottomAccV >> 8);
        vertexIndex += 12;
        texIndex += 8;
        bottomAccX += bottomStepX;
        bottomAccY += bottomStepY;
        bottomAccZ += bottomStepZ;
        bottomAccU += bottomStepU;
        bottomAccV += bottomStepV;
        topAccX += topStepX;
        topAccY += topStepY;
        topAccZ += topStepZ;
        topAccU += topStepU;
        topAccV += topStepV;
      }
      // The last row ends on the exact edge points, or corner 2 in the last column, so rows close
      // without a gap.
      vertexCoords[vertexIndex + 0] = leftX + (topAccX >> 8);
      vertexCoords[vertexIndex + 1] = leftY + (topAccY >> 8);
      vertexCoords[vertexIndex + 2] = leftZ + (topAccZ >> 8);
      texCoords[texIndex + 0] = uvA[0] + (topAccU >> 8);
      texCoords[texIndex + 1] = uvA[1] + (topAccV >> 8);
      vertexCoords[vertexIndex + 3] = rightX;
      vertexCoords[vertexIndex + 4] = rightY;
      vertexCoords[vertexIndex + 5] = rightZ;
      texCoords[texIndex + 2] = uvB[0];
      texCoords[texIndex + 3] = uvB[1];
      if (column == columns - 1) {
        vertexCoords[vertexIndex + 6] = x2;
        vertexCoords[vertexIndex + 7] = y2;
        vertexCoords[vertexIndex + 8] = z2;
        texCoords[texIndex + 4] = u2;
        texCoords[texIndex + 5] = v2;
      } else {
        vertexCoords[vertexIndex + 6] = nextRightX;
        vertexCoords[vertexIndex + 7] = nextRightY;
        vertexCoords[vertexIndex + 8] = nextRightZ;
        texCoords[texIndex + 4] = uvD[0];
        texCoords[texIndex + 5] = uvD[1];
      }
      vertexCoords[vertexIndex + 9] = nextLeftX + (bottomAccX >> 8);
      vertexCoords[vertexIndex + 10] = nextLeftY + (bottomAccY >> 8);
      vertexCoords[vertexIndex + 11] = nextLeftZ + (bottomAccZ >> 8);
      texCoords[texIndex + 6] = uvC[0] + (bottomAccU >> 8);
      texCoords[texIndex + 7] = uvC[1] + (bottomAccV >> 8);
      vertexIndex += 12;
      texIndex += 8;
      leftAccX += leftStepX;
      leftAccY += leftStepY;
      leftAccZ += leftStepZ;
      leftAccU += leftStepU;
      leftAccV += leftStepV;
      rightAccX += rightStepX;
      rightAccY += rightStepY;
      rightAccZ += rightStepZ;
      rightAccU += rightStepU;
      rightAccV += rightStepV;
    }
  }

  /**
   * Moves only the coordinate cursor; texture coordinates are added separately.
   */
  public final void addVertex(int x, int y, int z) {
    vertexCoords[vertexIndex] = x;
    vertexCoords[vertexIndex + 1] = y;
    vertexCoords[vertexIndex + 2] = z;
    vertexIndex += 3;
  }

  /**
   * attributes holds 32 ints, and begin resets this cursor.
   */
  public final void addAttribute(int value) {
    attributes[attrIndex++] = value;
  }

  public final void addTexCoords(int u0, int v0, int u1, int v1,
                                 int u2, int v2, int u3, int v3) {
    texCoords[texIndex] = u0;
    texCoords[texIndex + 1] = v0;
    texCoords[texIndex + 2] = u1;
    texCoords[texIndex + 3] = v1;
    texCoords[texIndex + 4] = u2;
    texCoords[texIndex + 5] = v2;
    texCoords[texIndex + 6] = u3;
    texCoords[texIndex + 7] = v3;
    texIndex += 8;
  }

  /**
   * Copies both arrays whole, so their lengths set how far each cursor moves.
   */
  public final void addArrays(int[] coords, int[] uvs) {
    System.arraycopy(coords, 0, vertexCoords, vertexIndex, coords.length);
    System.arraycopy(uvs, 0, texCoords, texIndex, uvs.length);
    vertexIndex += coords.length;
    texIndex += uvs.length;
  }

  /**
   * begin does not clear the texture, so it carries over to later batches until replaced.
   */
  public final void setTexture(Texture tex) {
    texture = tex;
  }

  /**
   * begin resets the offset to 0, so it has to be set after begin; render passes it as the x and y
   * of renderPrimitives.
   */
  public final void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  /**
   * Derives the primitive count from the number of coordinate ints: three ints per vertex, then
   * one vertex per primitive for types 16777216 and 83886080, two for 33554432, three for 50331648
   * and four for 67108864. With 48 ints under 67108864 that is 16 vertices, 4 primitives. Any
   * other type gives 0, and render then draws nothing.
   */
  private int primitiveCount(int vertexTotal) {
    int count = 0;
    switch (primitiveType) {
      case 16777216:
      case 83886080:
        count = vertexTotal / 3;
        break;
      case 33554432:
        count = vertexTotal / 3 / 2;
        break;
      case 50331648:
        count = vertexTotal / 3 / 3;
        break;
      case 67108864:
        count = vertexTotal / 3 / 4;
    }
    return count;
  }

  /**
   * Capacity of the shared coordinate and texture arrays, in vertices.
   */
  private static int MAX_VERTICES = 1200;
  private static int[] vertexCoords = null;
  private static int[] texCoords = null;
  private static int[] attributes = null;
  private int[] normals = { 0, 0, 0, 0 };
  private int primitives;
  private int vertexIndex;
  private int texIndex;
  private int attrIndex;
  private int primitiveType;
  private int renderFlags;
  private int offsetX = 0;
  private int offsetY = 0;
  private Texture texture;
  /**
   * True from begin until render; read by flush.
   */
  private boolean empty;
  /**
   * Scratch texture coordinates for the four corners of the current column in addGridPatch.
   */
  int[] uvA = new int[2];
  int[] uvB = new int[2];
  int[] uvC = new int[2];
  int[] uvD = new int[2];
}
