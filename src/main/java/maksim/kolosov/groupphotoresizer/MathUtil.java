package maksim.kolosov.groupphotoresizer;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

    // Rounds half up to the given number of decimals, for example 1.46f with 1 gives 1.5f
    public static float roundFloat(float value, int digits){
        return new BigDecimal(Float.toString(value)).setScale(digits, RoundingMode.HALF_UP).floatValue();
    }
}
