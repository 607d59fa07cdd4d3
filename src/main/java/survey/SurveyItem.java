package survey;

/**
 * A row of the survey list: a saved survey with its date, perimeter and area.
 */
public class SurveyItem extends SurveyWrapper {
    public String name;
    public long date;
    public double perimeter;
    public double area;

    public SurveyItem(String tableName, String name, long date, double perimeter, double area) {
        super(tableName, name);
        this.name = name;
        this.date = date;
        this.perimeter = perimeter;
        this.area = area;
    }
}
