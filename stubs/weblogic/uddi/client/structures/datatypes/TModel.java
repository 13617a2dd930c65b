/*
 * Stand-in for the WebLogic UDDI client's TModel (weblogic.uddi.client, served by no registry):
 * a tModel: key, name, descriptions, overview document and category bag.
 */
package weblogic.uddi.client.structures.datatypes;

import java.util.Vector;

public class TModel {
    private String tModelKey;
    private Name name;
    private Vector descriptionVector = new Vector();
    private OverviewDoc overviewDoc;
    private CategoryBag categoryBag;

    public String getTModelKey() {
        return tModelKey;
    }

    public void setTModelKey(String tModelKey) {
        this.tModelKey = tModelKey;
    }

    public OverviewDoc getOverviewDoc() {
        return overviewDoc;
    }

    public void setOverviewDoc(OverviewDoc overviewDoc) {
        this.overviewDoc = overviewDoc;
    }

    public CategoryBag getCategoryBag() {
        return categoryBag;
    }

    public void setCategoryBag(CategoryBag categoryBag) {
        this.categoryBag = categoryBag;
    }

    public Name getName() {
        return name;
    }

    public void setName(String name) {
        this.name = new Name(name);
    }

    public Vector getDescriptionVector() {
        return descriptionVector;
    }

    public void setDescriptionVector(Vector descriptionVector) {
        this.descriptionVector = descriptionVector;
    }

    public void addDescription(String value) {
        descriptionVector.add(new Description(value));
    }
}
