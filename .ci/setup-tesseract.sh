#!/usr/bin/env bash
# Installs Debian's Tesseract OCR library and its English data, which tess4j loads for the PDF
# parsers of ComplianceCentralManager (req 1723, 1732, 1733, 1735), and links the data where the
# code looks for it: WEB-INF/lib/Tess4J/tessdata under the webapp's root.
set -euo pipefail
cd "$(dirname "$0")/.."
data=/usr/share/tesseract-ocr/5/tessdata/eng.traineddata
if [ ! -e "$data" ] || ! ldconfig -p | grep -q libtesseract; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq >/dev/null
  apt-get install -y -qq libtesseract5 tesseract-ocr-eng >/dev/null
fi
mkdir -p src/main/webapp/WEB-INF/lib/Tess4J/tessdata
ln -sf "$data" src/main/webapp/WEB-INF/lib/Tess4J/tessdata/eng.traineddata
