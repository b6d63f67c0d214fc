/*
 * Builds a tree of MP4-style atoms in memory and serializes it to big-endian bytes. An atom holds
 * either a data payload or child atoms, and setData and addChild each refuse while the other is
 * set. Every change calls recalcSize, but a parent reads a child's size only when that child is
 * added, so each child must be finished before it is added; otherwise the parent's cached size and
 * its toBytes buffer no longer match its contents.
 */
package com.evterex.musicplayer;

// MP4-style atom: size, four-character type, optional version/flags, then data or child atoms

class Atom
{
  private int     size;
  private int    type;
  private byte[]  data;
  private Atom[]  children;
  /**
   * -1 means no version/flags header; only values 0 to 127 make recalcSize and toBytes count and
   * write the 4 extra header bytes.
   */
  private byte    version;
  /**
   * Only the low 24 bits are ever written.
   */
  private int     flags;

  public Atom(String name)
  {
    size     = 8;
    type     = parseType(name);
    data     = null;
    children = null;
    version  = -1;
    flags    = 0;
  }
  
  public Atom(String name, byte ver, int flag)
  {
    size     = 12;
    type     = parseType(name);
    data     = null;
    children = null;
    version  = ver;
    flags    = flag;
  }
  
  /**
   * Example: an atom built with a version and given a 4-byte payload gets 8 + 4 + 4 = 16; with
   * children, each child's cached size is added instead.
   */
  private void recalcSize()
  {
    size = 8;
    if (version >= 0) size += 4;

    if (data != null)
    {
      size += data.length;
    }
    else if (children != null)
    {
      for(Atom a: children) size += a.getSize();
    }
  }
  
  public int getSize()
  {
    return size;
  }
  
  /**
   * Packs the first four chars big-endian, so "moov" gives 0x6D6F6F76; a name shorter than four
   * chars throws StringIndexOutOfBoundsException.
   */
  private int parseType(String str)
  {
    int ret = 0;
    ret |= ((byte)str.charAt(0)) << 24;
    ret |= ((byte)str.charAt(1)) << 16;
    ret |= ((byte)str.charAt(2)) << 8;
    ret |= ((byte)str.charAt(3));
    return ret;
  }
  
  public String getType()
  {
    String ret = "";
    ret += (char)(((type >> 24) & (0xFF)));
    ret += (char)(((type >> 16) & (0xFF)));
    ret += (char)(((type >> 8 ) & (0xFF)));
    ret += (char)(((type      ) & (0xFF)));
    return ret;
  }
  
  /**
   * Keeps the caller's array itself; returns false when children exist or the array is null, and
   * an empty array still counts as data and blocks addChild.
   */
  public boolean setData(byte[] arrData)
  {
    boolean ret = false;
    if (children == null && arrData != null)
    {
      data = arrData;
      recalcSize();
      ret = true;
    }
    return ret;
  }
  
  public byte[] getData()
  {
    return data;
  }
  
  /**
   * Replaces the array with a copy one slot longer holding the new child last; returns false when
   * this atom holds data or the child is null.
   */
  public boolean addChild(Atom a)
  {
    boolean ret = false;
    if (data == null && a != null)
    {
      int length = (children != null) ? (children.length + 1) : (1);
      Atom[] tempArr = new Atom[length];
      if (children != null) System.arraycopy(children, 0, tempArr, 0, children.length);
      tempArr[length - 1] = a;
      children = tempArr;
      recalcSize();
      ret = true;
    }
    return ret;
  }
  
  /**
   * Resolves a dotted path such as "moov.udta": takes the first child typed "moov", then recurses
   * into it for "udta"; returns null when any level has no match or no children.
   */
  public Atom findChild(String hierarchy)
  {
    Atom ret = null;
    if (children != null)
    {
      String[] strArr = hierarchy.split("\\.", 2);
      for(Atom a: children)
      {
        if (a.getType().equals(strArr[0]))
        {
          return (strArr.length == 1) ? (a) : (a.findChild(strArr[1]));
        }
      }
    }
    return ret;
  }
  
  /**
   * The buffer is sized from the cached size, so a child that grew after being added no longer
   * fits its slot.
   */
  public byte[] toBytes()
  {
    byte[] ret  = new byte[size];
    int    offset = 8;

    ret[0] = (byte) ((size >> 24) & (0xFF));
    ret[1] = (byte) ((size >> 16) & (0xFF));
    ret[2] = (byte) ((size >> 8 ) & (0xFF));
    ret[3] = (byte) ((size      ) & (0xFF));
    ret[4] = (byte) ((type >> 24) & (0xFF));
    ret[5] = (byte) ((type >> 16) & (0xFF));
    ret[6] = (byte) ((type >> 8 ) & (0xFF));
    ret[7] = (byte) ((type      ) & (0xFF));
    
    if (version >= 0)
    {
      offset += 4;
      ret[8]  = version;
      ret[9]  = (byte) ((flags >> 16) & (0xFF));
      ret[10] = (byte) ((flags >> 8 ) & (0xFF));
      ret[11] = (byte) ((flags      ) & (0xFF));
    }
    
    if (data != null)
    {
      System.arraycopy(data, 0, ret, offset, data.length);
    }
    else if (children != null)
    {
      for(Atom a: children)
      {
        byte[] temp = a.toBytes();
        System.arraycopy(temp, 0, ret, offset, temp.length);
        offset += temp.length;
      }
    }
    
    return ret;
  }
  
  /**
   * Hex dump of toBytes, eight bytes per line, comma-separated, ending with a newline.
   */
  public String toString()
  {
    String ret   = "";
    byte[] bytes = toBytes();
    for(int i=0; i<bytes.length; i++)
    {
      if (i % 8 == 0 && i> 0)  ret += "\n";
      ret += String.format("0x%02X", bytes[i]);
      if (i < bytes.length - 1)
      {
        ret += ",";
        if ((i % 8) < 7) ret += " ";
      }
    }
    
    ret += "\n";
    return ret;
  }
}
