package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.binary.FixedRecLenBinaryInputFormat;
import com.ralnoro.access.hadoop.ep.custom.CustomFileInputFormat;
import com.ralnoro.access.hadoop.ep.custom.CustomSequenceFileInputFormat;
import com.ralnoro.access.hadoop.ep.delimited.DelimitedInputFormat;
import com.ralnoro.access.hadoop.ep.fake.FakeFileInputFormat;
import com.ralnoro.access.hadoop.ep.json.JsonInputFormat;
import com.ralnoro.access.hadoop.ep.sequence.EpSequenceFileInputFormat;
import com.ralnoro.access.hadoop.ep.xml.XmlInputFormat;
import com.ralnoro.hadoop.ep.spd.EPSPDInputFormat;
import com.ralnoro.hadoop.ep.spd.SPDInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SuperBinaryInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SuperCustomInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SuperCustomSequenceInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SuperDelimitedInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SuperSequenceInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SuperXMLInputFormat;

/**
 * This list represents all valid file types supported for SAS Embedded Process processing.
 * The FIXED type maps to the same classes as BINARY. The enum holds the displayName which
 * is the display equivalent of the enum type under question.<br>
 * On top of that a concrete class object is also stored with each instances for further
 * reference and use in the different flows of the client side of SAS Embedded Process.
 */
public enum FileType
{
  /**
   * The second class is returned by getClassObject and the third by getInputFormatClass. A null
   * means the type has no such class, and HDAT has neither. DEFAULT shares the display name
   * "DELIMITED" with DELIMITED, so display names are not unique. FAKE_INPUT shows as "FAKE" and
   * CFL as "CLF".
   */
  CUSTOM("CUSTOM", CustomFileInputFormat.class, SuperCustomInputFormat.class), 
  CUSTOM_SEQUENCE("CUSTOM_SEQUENCE", CustomSequenceFileInputFormat.class, SuperCustomSequenceInputFormat.class), 
  BINARY("BINARY", FixedRecLenBinaryInputFormat.class, SuperBinaryInputFormat.class), 
  XML("XML", XmlInputFormat.class, SuperXMLInputFormat.class), 
  JSON("JSON", JsonInputFormat.class, null), 
  FAKE_INPUT("FAKE", FakeFileInputFormat.class, null), 
  SEQUENCE("SEQUENCE", EpSequenceFileInputFormat.class, SuperSequenceInputFormat.class), 
  DELIMITED("DELIMITED", DelimitedInputFormat.class, SuperDelimitedInputFormat.class), 
  DEFAULT("DELIMITED", DelimitedInputFormat.class, SuperDelimitedInputFormat.class), 
  FIXED("FIXED", FixedRecLenBinaryInputFormat.class, SuperBinaryInputFormat.class), 
  CFL("CLF", FakeFileInputFormat.class, null), // Common log format
  ELF("ELF", FakeFileInputFormat.class, null), // Extended log format
  HDAT("HDAT", null, null),
  SPD("SPD", EPSPDInputFormat.class, SPDInputFormat.class);

  private Class classObject;
  private String displayName;
  private Class <?> inputFormatClass;

  /**
   * Classes are stored as given, so a null here comes back from the getters.
   */
  FileType(String name, Class theClass, Class <?> inputFormatClass)
  {
    this.displayName = name;
    this.classObject = theClass;
    this.inputFormatClass = inputFormatClass;
  }

  public Class getClassObject() {
    return classObject;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public Class <?> getInputFormatClass() {
    return inputFormatClass;
  }
}
