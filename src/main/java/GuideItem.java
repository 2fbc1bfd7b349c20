import java.io.Serializable;
import java.util.Date;
import java.util.Vector;
class GuideItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public void clearFavoriteFlaggers() { /* SKELETON */ }
	public Vector<String> getCategories() { return null; }
	public String getName() { return null; }
	public Date getStart() { return null; }
	public Date getStop() { return null; }
	public void setNameToLowerCase() { }
	public void setNameToTitleCase() { }
	public void setNameToUpperCase() { }
	public void setStart(Date d) { }
	public void setStop(Date d) { }
}
