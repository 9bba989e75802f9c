/*
 * Holds one resource's current shop price along with its buy and sell prices, and recalculates
 * them from supply. Each calc method scales the current price by a supply factor and hands the
 * result to the matching set method. That method clamps the price and derives the other two, so
 * successive calls build on the previous price.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;

import java.io.Serializable;

public final strictfp class ResourcePrices implements Serializable {
	private static final long serialVersionUID = 1L;

	public int	price = 0;
	public int	buyPrice = 0;
	public int	sellPrice = 0;

  public float calcFoodPrice(int maxFood, int food) {
    if (maxFood == 0) maxFood = 1;
    // A zero maximum is treated as 1 to avoid dividing by zero. With price 100, food 2 and maxFood
    // 4, the factor is 0.625 and the new price is round(62.5)=63. That gives a buy price of 48.
    final float foodSupplyFactor = 0.25f + 0.75f * (float)food / (float)maxFood;    
    setFoodPrice(StrictMath.round(price * foodSupplyFactor));
    return foodSupplyFactor;
  }
  
  public void setFoodPrice(final int newPrice) {
    price = MuleMath.clamp(newPrice, 30, 230);
    buyPrice = price - 15;
    sellPrice = buyPrice + Properties.mule.shopFoodPriceRange;
  }

  public float calcEnergyPrice(int maxEnergy, int energy) {
    if (maxEnergy == 0) maxEnergy = 1;
    final float energySupplyFactor = 0.25f + 0.75f * (float)energy / (float)maxEnergy;
    setEnergyPrice(StrictMath.round(price * energySupplyFactor));
    return energySupplyFactor;
  }
  
  public void setEnergyPrice(final int newPrice) {
    price = MuleMath.clamp(newPrice, 25, 230);
    buyPrice = price - 15;
    sellPrice = buyPrice + Properties.mule.shopEnergyPriceRange;
  }

  public float calcSmithorePrice(int maxSmithore, int smithore, int bonus) {
    if (maxSmithore == 0) maxSmithore = 1;
    // The supply ratio is first held to 0.25..3, so the factor ranges from 0.4375 to 2.5. With
    // price 80 and no smithore, the result is 35, which is raised to the floor of 50 before the
    // bonus is added.
    float smithoreSupplyFactor = MuleMath.clamp(smithore / (float)maxSmithore, 0.25f, 3.0f);
    smithoreSupplyFactor = 0.25f + 0.75f * smithoreSupplyFactor;    
    setSmithorePrice(StrictMath.max(StrictMath.round(price * smithoreSupplyFactor), 50) + bonus);
    return smithoreSupplyFactor;
  }

  public void setSmithorePrice(final int newPrice) {
    price = MuleMath.clamp(newPrice, 20, 230);
    buyPrice = price;
    sellPrice = buyPrice + Properties.mule.shopSmithorePriceRange;
  }

  public void calcCrystitePrice(final int bonus) {
    setCrystitePrice(Properties.mule.shopCrystiteInitialPrice + bonus);
  }
  
  public void setCrystitePrice(final int newPrice) {
    // Rounds down to a multiple of 4, so 103 becomes 100. No clamp is applied, unlike the other
    // set methods.
    price = newPrice - (newPrice % 4);
    buyPrice = price;
    sellPrice = buyPrice + Properties.mule.shopCrystitePriceRange;
  }

  public void copy(final ResourcePrices other) {
    this.price = other.price;
    this.sellPrice = other.sellPrice;
    this.buyPrice = other.buyPrice;
  }
}
