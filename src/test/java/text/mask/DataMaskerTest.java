package text.mask;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMaskerTest {

    @Test
    public void masksTheMiddleOfAMobileNumberAndTheTailOfAGroup() {
        assertEquals("138****5678", DataMasker.maskMobile("13812345678"));
        assertEquals("ab**", DataMasker.maskTail("abcd"));
        assertEquals("", DataMasker.maskTail(""));
    }
}
