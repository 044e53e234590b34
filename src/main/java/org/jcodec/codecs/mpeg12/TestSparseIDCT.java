/*
 * Checks that SparseIDCT, fed coefficients one at a time, matches SimpleIDCT10Bit within 1 per
 * sample on random blocks, and prints how often the two differ.
 */
package org.jcodec.codecs.mpeg12;

import java.util.Arrays;

import org.jcodec.common.dct.DCTRef;
import org.jcodec.common.dct.SimpleIDCT10Bit;
import org.jcodec.common.dct.SparseIDCT;
import org.junit.Assert;
import org.junit.Test;

public class TestSparseIDCT {

    @Test
    public void testSparseIDCT() {
        long total = 0;
        long its = 1000000;
        for (int i = 0; i < its; i++) {
            total += oneTest();
        }
        // Prints the truncated percentage of differing samples: 640,000 differences over 1,000,000
        // blocks of 64 samples print 1.
        System.out.println(total * 100 / (its * 64));
    }

    private int oneTest() {
        int[] block = new int[64];
        for (int i = 0; i < 64; i++) {
            block[i] = (int) (Math.random() * 256);
        }

        int[] fdct = Arrays.copyOf(block, 64);
        DCTRef.fdct(fdct, 0);

        int[] idct = Arrays.copyOf(fdct, 64);
        SimpleIDCT10Bit.idct10(idct, 0);
        
        int[] sparseIdct = new int[64];
        // The DC term starts the block, each later coefficient is added by its index, and finish
        // runs before the samples are compared.
        SparseIDCT.start(sparseIdct, fdct[0]);
        for (int i = 1; i < 64; i++) {
            SparseIDCT.coeff(sparseIdct, i, fdct[i]);
        }
        SparseIDCT.finish(sparseIdct);
        int maxDiff = 0;
        int significant = 0;
        for (int i = 0; i < 64; i++) {
            int abs = Math.abs((sparseIdct[i]) - (idct[i]));
            if (abs > maxDiff)
                maxDiff = abs;
            if (abs != 0)
                significant++;
        }
        // A difference of 1 is allowed; the count of samples that differ at all is returned.
        Assert.assertTrue(maxDiff < 2);
        return significant;
    }
}
