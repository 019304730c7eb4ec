package shark.asphalt3d;

/**
 * Plain holder with public fields, all null or zero until assigned.
 */
final class MeshData
{
  public int[]   vertices;
  public int[]   indices;
  public short   sizeX;
  public short   sizeY;
  public short   originX;
  public short   originY;
  public short   originZ;
  public byte    flags;
}
