/*
 * Five phone-model constants; no fields or behavior are declared.
 */
package com.bbpos.emvswipe;

enum PhoneModel {

  NORMAL,

  MOTOROLA,

  NexusOneWithOldSwiper,

  DiffNew2K,

  DiffNew4K;
  
}
