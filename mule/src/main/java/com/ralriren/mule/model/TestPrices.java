package com.ralriren.mule.model;

import com.ralriren.mule.MuleMath;

import java.util.Random;

/**
 * Standalone program printing a simulated food price series; the random seed is the current time,
 * so runs differ.
 */
public class TestPrices {

    /**
     * Prints a simulated price development.
     */
    public static void main(String args[]) {
        int[] demands = new int[] {10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0};
        int food = 50;
        
        Random random = new Random(System.currentTimeMillis());
        
        for (int i = 0; i < 12; i++) {
            int resources = 4;
            if (resources > 8) {
                resources = 8;
            }
            
            // Demands run from 10 down to 0, so needed goes from 12 to 2.
            int needed = demands[i] + 2;
            // avoid division by zero
            if (needed < 1) {
                needed = 1;
            }
            
            // price factor: total resources available / total needed
            float priceFactor = (float) resources / needed;
            
            // limit the price factor
            priceFactor = MuleMath.clamp(priceFactor, 0.25f, 3f);
            
            // price follows the factor, but is at least 50
            food = Math.max(Math.round(food * (0.25f + 0.75f * priceFactor)), 50);
            
            // normally distributed random factor scaled by 7
            int randomFactor = Math.round(7f * MuleMath.normalDistributed(random));
            
            // The random step may lower the price again, but never below 20.
            food = Math.max(food + randomFactor, 20);
            
            // round to the closest multiple of five; sell price is 35 above
            int buy = MuleMath.closest(food, 5);
            
            int sell = buy + 35;

            System.out.println("Ratio: " + priceFactor + " Buy: " + buy + " Sell: " + sell + " Random: " + randomFactor);
        }
    }
}
