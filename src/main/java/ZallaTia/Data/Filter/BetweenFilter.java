/*
 * Keeps a row when its mapped cell lies within an inclusive range, and either bound may be null to
 * leave that side open. The constructor unpacks the two bounds from the filter value. passes first
 * applies the shared editing and grouping rules, then picks a date, time-of-day or numeric
 * comparison from the runtime type of the bounds.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Common.SqlDateFormatter;
import ZallaTia.Common.TimeDateFormat;
import ZallaTia.Data.DataRow;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BetweenFilter extends DataRowFilter {

    private static final int SecondsInHour = 3600;
    private static final int SecondsInMinute = 60;

    private final Object _lowerLimit;
    private final Object _upperLimit;

    /**
     * Decides in compareDates whether only the hour and minute count (Time) or the full instant
     * does.
     */
    private final TimeDateFormat _timeDateForamt;

    public BetweenFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value, groupingLevelMapping);

        // The filter value must be an array of at least two elements, with the lower bound first
        // and the upper bound second.
        Object[] filterValue = (Object[])value.getValue();

        _lowerLimit = filterValue[0];
        _upperLimit = filterValue[1];

        _timeDateForamt = value.getTimeDateFormat();
    }

    private boolean compareDates(Object cellValue) throws Exception {
        // The cell's text is parsed back into a Date, so a date cell is compared through its
        // string form.
        Date cellDateValue = SqlDateFormatter.parse(cellValue.toString());
        Date lowerLimit = (Date)_lowerLimit;
        Date upperLimit = (Date)_upperLimit;

        if (_timeDateForamt == TimeDateFormat.Time) {
            return compareTime(cellDateValue, lowerLimit, upperLimit);
        } else {
            return compareDate(cellDateValue, lowerLimit, upperLimit);
        }
    }

    private boolean compareTime(Date cellTimeValue, Date lowerLimit, Date upperLimit) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(cellTimeValue);
        // Seconds and milliseconds are dropped, so 09:30:45 becomes 9*3600 + 30*60 = 34200, the
        // same as 09:30, and passes a lower bound of 09:30. The calendar uses the default time
        // zone.
        Integer cellTimeValueInSeconds = calendar.get(Calendar.HOUR_OF_DAY) * SecondsInHour + calendar.get(Calendar.MINUTE) * SecondsInMinute;
        
        Integer lowerLimitInSecond = null;
        Integer upperLimitInSecond = null;
        
        if (lowerLimit != null) {
            calendar.setTime(lowerLimit);
            lowerLimitInSecond = calendar.get(Calendar.HOUR_OF_DAY) * SecondsInHour + calendar.get(Calendar.MINUTE) * SecondsInMinute;
        }
        
        if (upperLimit != null) {
            calendar.setTime(upperLimit);
            upperLimitInSecond = calendar.get(Calendar.HOUR_OF_DAY) * SecondsInHour + calendar.get(Calendar.MINUTE) * SecondsInMinute;
        }

        // Both bounds are inclusive, and a null bound always satisfies its side.
        boolean passes = lowerLimitInSecond == null || cellTimeValueInSeconds.compareTo(lowerLimitInSecond) >= 0;
        boolean greaterOrEqual = upperLimitInSecond == null || cellTimeValueInSeconds.compareTo(upperLimitInSecond) <= 0;
        return  passes && greaterOrEqual;
    }

    private boolean compareDate(Date cellDateValue, Date lowerLimit, Date upperLimit) {
        // before and after are strict, so a cell equal to either bound is kept.
        boolean notBeforeLowerLimit = (lowerLimit == null || !cellDateValue.before(lowerLimit));
        boolean notAfterUpperLimit = (upperLimit == null || !cellDateValue.after(upperLimit));

        return notBeforeLowerLimit && notAfterUpperLimit;
    }

    private boolean compareNumbers(Object cellValue) {
        Number lowerFloat = _lowerLimit == null ? null : (Number)_lowerLimit;
        Number upperFloat = _upperLimit == null ? null : (Number)_upperLimit;

        // Every value becomes a float, so integers above 16777216 can round and compare equal to a
        // neighbour. The cell must be a Number.
        Float lower = lowerFloat == null ? null : lowerFloat.floatValue();
        Float upper = upperFloat == null ? null : upperFloat.floatValue();
        Float value = ((Number)cellValue).floatValue();

        return (lower == null || lower <= value) && (upper == null || value <= upper);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean passes = super.passes(dataRow);

        if (!passes) {
            Object cellValue = dataRow.getValueAsObject(getMapping());

            // If both bounds are null, or the bounds are neither Date nor Number, no comparison
            // runs and only the base rules can keep the row.
            if (cellValue != null && (_lowerLimit != null || _upperLimit != null)) {
                // A Date on either side selects date logic even when the other bound is null, and
                // this check runs before the Number check.
                if (_lowerLimit instanceof Date || _upperLimit instanceof  Date) {
                    passes = compareDates(cellValue);
                } else if (_lowerLimit instanceof Number || _upperLimit instanceof Number) {
                    passes = compareNumbers(cellValue);
                }
            }
        }

        return passes;
    }

    @Override
    protected void initialize() {
    }
}
