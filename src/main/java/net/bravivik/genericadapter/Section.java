package net.bravivik.genericadapter;

import ir.co.quaberex.dastinelib.X509Certificate2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One adapter row: the type selects the view, data is bound into it, and extraObject goes to
 * onBind as extra data.
 */
public class Section
{

    SectionType type;
    Object data;
    Object extraObject;

 /**
  * Package-private, so code outside the package builds sections through the CertItem factories.
  */
 Section(SectionType type, Object data, Object extraObject) {
  this.type = type;
  this.data = data;
  this.extraObject = extraObject;
 }

 public static Section CertItem(X509Certificate2 certificate) {
  return CertItem(certificate, null);
 }

 public static Section CertItem(X509Certificate2 certificate, Object extraObject) {
    return new Section(SectionType.CertItem, certificate, extraObject);
 }

    public static ArrayList<Section> CertItem(Collection<X509Certificate2> certificateList) {
        return CertItem(certificateList, null);
    }

    /**
     * Keeps the collection's iteration order and shares one extraObject across every row. An empty
     * collection yields an empty list.
     */
    public static ArrayList<Section> CertItem(Collection<X509Certificate2> certificateList, Object extraObject) {
        ArrayList<Section> sections = new ArrayList<>();

        for (X509Certificate2 cert : certificateList)
            sections.add(new Section(SectionType.CertItem, cert, extraObject));

        return sections;
    }

 /* SETTERS */

 public void setData(Object data) {
  this.data = data;
 }

 public void setExtraObject(Object extraObject) {
  this.extraObject = extraObject;
 }

 public void setType(SectionType type) {
  this.type = type;
 }

 /* GETTERS */

 public Object getData() {
  return this.data;
 }

 public Object getExtraObject() {
  return this.extraObject;
 }

 public SectionType getType() {
  return this.type;
 }

}
