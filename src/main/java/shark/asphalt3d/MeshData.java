/*
 * Plain data record for one mesh: coordinate and texture arrays, counts, origin, sector and flags.
 */
package shark.asphalt3d;

final class MeshData
{
  public int[]   texCoords;
  public int[]   coords;
  public short   sector;
  public short   triangleCount;
  public short   originX;
  public short   originY;
  public short   originZ;
  public byte    flags;
}
