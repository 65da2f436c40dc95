/*
 * Holds the state of one entry in a JUiContainer list: its images, top and bottom texts, an input
 * text with hint, check and selection flags, progress, layout and span sizes, and style overrides
 * where -1 or 0 mean none. reset() restores these fields for reuse, but leaves id, the child items
 * list and the temp_* flags as they were. After reset layout_type is 1, while a newly built item
 * starts at 0.
 */
package com.prinovik.v1x;

import java.util.ArrayList;

public class JUiItem {
  final JUiContainer ui_container;
  ArrayList<JUiItem> items=null;
  boolean is_header=false,is_footer=false;
  public int parent_item_id=-1;
  /**
   * One image slot: a type code, a value string and its own event flags.
   */
  static class Image{
    int type;
    String value;
    int event_flags=0;
  }
  public Image[] image=null;
  public int  text_top_flags=0;
  public String text_top;
  public int  text_bottom_flags=0;
  public String text_bottom;
  int progress=-2;
  int event_flags=0;
  int layout_type=0;
  int span_v=120,span_h=120;
  int id=-1;
  boolean checked=false,selected=false;
  public int itext_type=0;
  public int itext_action=0;
  public int itext_flags=0;
  public String itext=null;
  public String itext_hint=null;
  boolean  temp_to_be_hovered=false;
  boolean temp_password_shown=false;
  boolean temp_to_be_focused=false;
  int customize_margin=-1,customize_padding=-1,customize_radius=-1;
  int customize_style_id=0;
  public JUiItem(JUiContainer ui_container){
    this.ui_container=ui_container;
  }
  public void reset(){
    parent_item_id=-1;
    customize_margin=-1;customize_padding=-1;customize_radius=-1;
    customize_style_id=0;
    itext_type=0;itext_action=0;itext_flags=0;
    itext=null;itext_hint=null;
    checked=false;selected=false;
    progress=-2;
    event_flags=0;
    layout_type=1;span_v=120;span_h=120;
    image=null;
    text_top_flags=0;
    text_top=null;
    text_bottom_flags=0;
    text_bottom=null;
    is_header=false;
    is_footer=false;
  }
}
